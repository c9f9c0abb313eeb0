/*
 * Enumerates ad placement formats, each pairing a nominal width and height with fixed request
 * strings: accepted media types, a required-media list, a one-letter type code, a media type and
 * an ad type name. resolveTypeName maps a type code back to a type name on its own, without
 * looking at the constants.
 */
package com.core.adnsdk;

import android.support.annotation.NonNull;

enum AdFormat
{
    /**
     * The _VIDEO variants set requiredMedia to ['video'] where the plain ones leave it as an empty
     * list; DEFAULT alone has a zero width and height.
     */
    DEFAULT(0, 0,"video,playable","[]", "n", "video", "native"),
    BANNER              (300, 50, "video,playable", "[]", "b", "video", "banner"),
    BANNER_VIDEO        (300, 50, "video,playable", "['video']", "b", "video", "banner"),
    CARD                (300, 200, "video,playable", "[]", "n", "video", "native"),
    CARD_VIDEO          (300, 50, "video,playable", "['video']", "n", "video", "native"),
    INTERSTITIAL        (300, 650, "video,playable", "[]", "i", "video", "interstitial"),
    INTERSTITIAL_VIDEO  (300, 650, "video,playable", "['video']", "i", "video", "interstitial"),
    REWARD              (300, 650, "video,playable", "[]", "n", "video", "reward"),
    REWARD_VIDEO        (300, 650, "video,playable", "['video']", "n", "video", "reward");

    public final int width;

    public final int height;

    @NonNull
    public final String mediaTypes;

    @NonNull
    public final String requiredMedia;

    @NonNull
    public final String typeCode;

    @NonNull
    public final String mediaType;

    @NonNull
    public final String adTypeName;

    AdFormat(int width, int height,
            @NonNull String mediaTypes, @NonNull String requiredMedia,
            @NonNull String typeCode, @NonNull String mediaType, @NonNull String adTypeName)
    {
        this.width = width;
        this.height = height;
        this.mediaTypes = mediaTypes;
        this.requiredMedia = requiredMedia;
        this.typeCode = typeCode;
        this.mediaType = mediaType;
        this.adTypeName = adTypeName;
    }

    /**
     * Returns "" for null or for any code other than "b", "i" or "n"; for example "i" gives
     * "interstitial" and "x" gives "". The REWARD constants carry code "n", so they resolve to
     * "native" rather than to their adTypeName.
     */
    public static String resolveTypeName(String typeCode)
    {
        String type = "";

        if (typeCode == null)
            return type;

        switch (typeCode)
        {
            case "b":
                type = "banner";
                break;

            case "i":
                type = "interstitial";
                break;

            case "n":
                type = "native";
                break;
        }

        return type;
    }
}
