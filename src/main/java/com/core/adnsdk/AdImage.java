/*
 * Keeps the metadata of one image resource from an ad payload. Every field except type is fixed at
 * construction. The Parser interface lets a payload format supply its own conversion from JSON to
 * AdImage. Format, size and md5 are stored but have no getters here.
 */
package com.core.adnsdk;

import org.json.JSONObject;

/**
 * An image resource of an ad.
 */
class AdImage {
    interface Parser {
        AdImage parse(JSONObject json);
    }

    private final String name;
    /**
     * This is the only field that is not final, because setType can replace it.
     * AdObject.getResourceKey falls back to it when the name is empty.
     */
    private String type;
    private final String format;
    private final int width;
    private final int height;
    private final long size;
    private final String md5;
    private final String url;

    AdImage(String name, String type, String format, int width, int height, long size, String md5, String url) {
        this.name = name;
        this.type = type;
        this.format = format;
        this.width = width;
        this.height = height;
        this.size = size;
        this.md5 = md5;
        this.url = url;
    }

    void setType(String type) {
        this.type = type;
    }

    String getName() {
        return name;
    }

    String getType() {
        return type;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getUrl() {
        return url;
    }
}
