/*
 * Lists the tracking event kinds, each with a numeric code and a string name; the codes are not
 * contiguous.
 */
package com.core.adnsdk;

/**
 * An enum for all events
 */
enum TrackingEventType{
    /**
     * Impression and click get their own tracker lists and send methods in TrackingManager; all
     * other kinds go through the event path.
     */
    EVENT_IMPRESSION(1, "impression"),
    EVENT_CLICK(2, "click"),
    EVENT_VIEW(9, "view"),

    EVENT_ACTION(10, "action"),

    // player event
    EVENT_MUTE(100, "mute"),
    EVENT_UNMUTE(101, "unmute"),
    EVENT_REPLAY(102, "replay"),
    EVENT_FULLSCREEN(103, "fullscreen"),
    EVENT_LEAVE_FULLSCREEN(104, "leave_fullscreen"),

    // reward event
    EVENT_REWARD(105, "reward"),


    /**
     * Watch milestones use 1000 plus the percentage, so 75% gives 1075. Their names already
     * contain a colon suffix.
     */
    EVENT_WATCH_0(1000, "video_percentage:0"),
    EVENT_WATCH_25(1025, "video_percentage:25"),
    EVENT_WATCH_50(1050, "video_percentage:50"),
    EVENT_WATCH_75(1075, "video_percentage:75"),
    EVENT_WATCH_100(1100, "video_percentage:100"),

    EVENT_WATCH_PROGRESS(9999, "video_progress");

    TrackingEventType(int i, String s) {
        this.code = i;
        this.name = s;
    }

    public String getName() {
        return this.name;
    }

    public int getCode() {
        return this.code;
    }

    private final int code;
    private final String name;
}
