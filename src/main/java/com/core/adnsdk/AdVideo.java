/*
 * Extends AdImage's metadata with a float length and two flags, cs and cfs, which have no getters
 * here. getContentPath returns the URL unchanged. ApplauseAdInfoObject always builds it with cs
 * true and cfs false.
 */
package com.core.adnsdk;

import org.json.JSONObject;

/**
 * A video resource of an ad: an AdImage's fields plus its length in seconds and two flags.
 */
class AdVideo extends AdImage {
    interface Parser {
        AdVideo parse(JSONObject json);
    }

    private final float length;
    private final boolean cs;
    private final boolean cfs;

    AdVideo(String name, String type, String format, int width, int height, long size, String md5, String url,
            float length, boolean cs, boolean cfs) {
        super(name, type, format, width, height, size, md5, url);
        this.length = length;
        this.cs = cs;
        this.cfs = cfs;
    }

    String getContentPath() {
        return getUrl();
    }

    float getLength() {
        return length;
    }
}
