/*
 * A serializable record of one tracking event: an sid string, a test-mode flag, log text, a target
 * URL and a creation time in epoch milliseconds. No constructor sets id, so it stays 0 until setId
 * is called.
 */
package com.core.adnsdk;

import java.io.Serializable;
import java.util.Date;

class TrackingItem implements Serializable {
    private long id;
    private String sid;
    private boolean testMode;
    private String log;
    private String url;
    private long datetime;

    /**
     * Defaults are empty strings, test mode off, and the current time.
     */
    public TrackingItem() {
        this("", false, "", "", new Date().getTime());
    }

    public TrackingItem(String sid, boolean testMode, String log, String url) {
        this(sid, testMode, log, url, new Date().getTime());
    }

    /**
     * datetime is in milliseconds since the epoch, the same unit Date.getTime returns; the shorter
     * constructors pass the current time.
     */
    public TrackingItem(String sid, boolean testMode, String log, String url, long datetime) {
        this.sid = sid;
        this.testMode = testMode;
        this.log = log;
        this.url = url;
        this.datetime = datetime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    @Override
    public String toString() {
        // Adds a readable date built from datetime, so the raw millisecond value and its calendar
        // form appear side by side.
        return  "GMobiTrackingItem{" +
                "id=" + id +
                ", sid=" + sid +
                ", testMode=" + testMode +
                ", log='" + log +
                ", url='" + url +
                ", datetime=" + datetime +
                ", date=" + new Date(datetime) +
                '}';
    }

}
