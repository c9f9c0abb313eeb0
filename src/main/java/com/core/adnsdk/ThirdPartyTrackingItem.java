/*
 * Serializable record of one third-party tracking entry that ThirdPartyTrackingDao writes and
 * reads. Constructors default datetime to the current time in epoch milliseconds, and id stays 0
 * until the DAO assigns the row id.
 */
package com.core.adnsdk;

import java.io.Serializable;
import java.util.Date;

class ThirdPartyTrackingItem implements Serializable {
    private long id;
    private boolean testMode;
    private String party;
    private String type;
    private String url;
    /**
     * Milliseconds since the epoch, as returned by Date.getTime.
     */
    private long datetime;

    /**
     * Defaults to test mode off and empty strings. readCursor uses this constructor and then
     * overwrites every field.
     */
    public ThirdPartyTrackingItem() {
        this(false, "", "", "", new Date().getTime());
    }

    public ThirdPartyTrackingItem(boolean testMode, String party, String type, String url) {
        this(testMode, party, type, url, new Date().getTime());
    }

    public ThirdPartyTrackingItem(boolean testMode, String party, String type, String url, long datetime) {
        this.testMode = testMode;
        this.party = party;
        this.type = type;
        this.url = url;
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

    public String getParty() {
        return party;
    }

    public void setParty(String party) {
        this.party = party;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    /**
     * Also shows datetime as a Date, formatted by Date.toString in the default time zone.
     */
    @Override
    public String toString() {
        return "ApplauseThirdPartyTrackingItem{" +
                "id=" + id +
                ", testMode=" + testMode +
                ", party=" + party +
                ", type=" + type +
                ", url='" + url +
                ", datetime=" + datetime +
                ", date=" + new Date(datetime) +
                '}';
    }
}
