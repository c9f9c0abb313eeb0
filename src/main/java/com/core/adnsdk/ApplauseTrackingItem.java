/*
 * Serializable record of one tracking log line: an id, a test-mode flag, the log text and a
 * timestamp, each with a getter and a setter. The two shorter constructors stamp the current time
 * by delegating to the full one. toString prints the timestamp both as a raw number and as a Date.
 */
package com.core.adnsdk;

import java.io.Serializable;
import java.util.Date;

/**
 * One tracking log entry. id stays 0 until set, and datetime is in milliseconds since the epoch.
 */
class ApplauseTrackingItem implements Serializable {
    /**
     * No constructor takes the id, so it can only be set through setId.
     */
    private long id;
    private boolean testMode;
    private String log;
    private long datetime;

    /**
     * Defaults: not test mode, empty log, timestamp taken at construction.
     */
    public ApplauseTrackingItem() {
        // For example, the no-argument form is the same as calling the full constructor with
        // false, an empty log and the current time.
        this(false, "", new Date().getTime());
    }

    public ApplauseTrackingItem(boolean testMode, String log) {
        this(testMode, log, new Date().getTime());
    }

    /**
     * The datetime is stored as given and is not checked, so callers may pass any millisecond
     * value.
     */
    public ApplauseTrackingItem(boolean testMode, String log, long datetime) {
        this.testMode = testMode;
        this.log = log;
        this.datetime = datetime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    @Override
    public String toString() {
        // The Date is built from datetime each time toString is called.
        return "ApplauseTrackingItem{" +
                "id=" + id +
                ", testMode=" + testMode +
                ", log='" + log +
                ", datetime=" + datetime +
                ", date=" + new Date(datetime) +
                '}';
    }
}
