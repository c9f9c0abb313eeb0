/*
 * Immutable holder for three strings set once by the constructor and read through getters. Nothing
 * is checked, so any of them may be null or empty; NielsenTracker reads the party and url to
 * decide whether to accept a tracker.
 */
package com.core.adnsdk;

/**
 * A third-party tracking url with the party that owns it and the event type it is for.
 */
class Tracker {
    private final String party;
    private final String type;
    private final String url;

    Tracker(String party, String type, String url) {
        this.party = party;
        this.type = type;
        this.url = url;
    }

    String getParty() {
        return party;
    }

    String getType() {
        return type;
    }

    String getUrl() {
        return url;
    }
}
