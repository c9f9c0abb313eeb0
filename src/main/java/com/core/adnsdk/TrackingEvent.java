/*
 * Wraps one TrackingEventType with a label that starts as the type's name and can be replaced by
 * that name plus a colon and a number or text.
 */
package com.core.adnsdk;

import java.util.Locale;

class TrackingEvent {

    TrackingEvent(TrackingEventType event) {
        this.event          = event;
        this.eventLabel     = this.event.getName();
    }

    public TrackingEventType getEvent() {
        return event;
    }

    public String getEventName() {
        return this.event.getName();
    }

    public int getEventCode() {
        return this.event.getCode();
    }

    /**
     * For example, EVENT_MUTE with ts 12 gives the label "mute:12".
     */
    public void setEventLabel(int ts) {
        this.eventLabel = String.format(Locale.US, "%s:%d", event.getName(), ts);
    }

    /**
     * The text is appended as is; a null value prints as "null".
     */
    public void setEventLabel(String vast) {
        this.eventLabel = String.format(Locale.US, "%s:%s", event.getName(), vast);
    }

    public String getEventLabel() {
        return this.eventLabel;
    }

    @Override
    public String toString() {
        return "TrackingEvent" + "(name = " + getEventName() + ", code = " + getEventCode() + ", event = " + getEventLabel() + ")";
    }

    private final TrackingEventType event;
    private String eventLabel;
}
