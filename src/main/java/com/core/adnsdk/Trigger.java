/*
 * Immutable click action. The constructor stores all three values unchecked, and only the action
 * type and url are read back. Parsing gives an empty url, not null, when the payload has no
 * action.
 */
package com.core.adnsdk;

import org.json.JSONObject;

/**
 * What a click on the ad does: the action type, its meta data and the url it opens.
 */
class Trigger {
    private final String actionType;
    private final JSONObject meta;
    private final String actionUrl;

    Trigger(String actionType, JSONObject meta, String actionUrl) {
        this.actionType = actionType;
        this.meta = meta;
        this.actionUrl = actionUrl;
    }

    String getActionType() {
        return actionType;
    }

    String getActionUrl() {
        return actionUrl;
    }
}
