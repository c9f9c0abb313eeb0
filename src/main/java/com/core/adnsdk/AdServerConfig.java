/*
 * Mutable settings for one ad server. Identity and domains are fixed at construction, while a view
 * time, a cached-event flag and app-scan options change through setters. A config of this type is
 * what AppScanManager.applyConfig validates before storing.
 */
package com.core.adnsdk;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

class AdServerConfig
{
    /**
     * Sentinel held in viewTime until setViewTime is called.
     */
    public static final long UNSET_TIME = -1L;

    private String version;
    private AdServerManager.ConfigServerMode configServerMode;
    private String domain;
    private String name;
    private String trackDomain;
    private long viewTime;
    private boolean cachedEvent;
    private boolean appScanEnable;
    private boolean appScanSent;
    private long appScanQueryInterval;
    private long appScanSendInterval;
    private List<String> appScanHistory;

    /**
     * Only the constructor sets mode, name, domains and version; none of them has a setter.
     */
    AdServerConfig(AdServerManager.ConfigServerMode configServerMode,
            @NonNull String name, @NonNull String domain, @NonNull String trackDomain, @NonNull String version)
    {
        this.configServerMode = configServerMode;
        this.name = name;
        this.domain = domain;
        this.trackDomain = trackDomain;
        this.version = version;
        this.viewTime = UNSET_TIME;
        this.cachedEvent = false;
        this.appScanEnable = false;
        this.appScanSent = false;
        // Both app-scan intervals default to 86400000, which is 24 × 60 × 60 × 1000, one day if
        // read as milliseconds.
        this.appScanQueryInterval = 86400000L;
        this.appScanSendInterval = 86400000L;
        // The history starts empty; addAppScanHistory appends without checking for duplicates, so
        // the same package can appear more than once.
        this.appScanHistory = new ArrayList<>();
    }

    void setViewTime(long viewTime)
    {
        this.viewTime = viewTime;
    }

    void setCachedEvent(boolean cachedEvent)
    {
        this.cachedEvent = cachedEvent;
    }

    void setAppScanEnable(boolean appScanEnable)
    {
        this.appScanEnable = appScanEnable;
    }

    void setAppScanQueryInterval(long interval)
    {
        this.appScanQueryInterval = interval;
    }

    void setAppScanSendInterval(long interval)
    {
        this.appScanSendInterval = interval;
    }

    /**
     * appScanSent starts false and changes only through this setter.
     */
    public void setAppScanSent(boolean sent)
    {
        this.appScanSent = sent;
    }

    void addAppScanHistory(String packageName)
    {
        this.appScanHistory.add(packageName);
    }

    AdServerManager.ConfigServerMode getConfigServerMode()
    {
        return this.configServerMode;
    }

    String getName()
    {
        return this.name;
    }

    String getDomain()
    {
        return this.domain;
    }

    String getTrackDomain()
    {
        return this.trackDomain;
    }

    String getVersion()
    {
        return this.version;
    }

    long getViewTime()
    {
        return this.viewTime;
    }

    boolean isCachedEvent()
    {
        return this.cachedEvent;
    }

    boolean isAppScanEnable()
    {
        return this.appScanEnable;
    }

    boolean isAppScanSent()
    {
        return this.appScanSent;
    }

    long getAppScanQueryInterval()
    {
        return this.appScanQueryInterval;
    }

    long getAppScanSendInterval()
    {
        return this.appScanSendInterval;
    }

    /**
     * Returns the live list, so additions made through the result appear in this config.
     */
    List<String> getAppScanHistory()
    {
        return this.appScanHistory;
    }

    /**
     * appScanSent and the history list are left out of the text.
     */
    @Override
    public String toString()
    {
        return        "AdServerConfig {" +
                "configServerMode=" + this.configServerMode +
                ", name=" + this.name +
                ", domain=" + this.domain +
                ", trackDomain=" + this.trackDomain +
                ", version=" + this.version +
                ", viewTime=" + this.viewTime +
                ", cachedEvent=" + this.cachedEvent+
                ", appScanEnable=" + this.appScanEnable+
                ", appScanQueryInterval = " + this.appScanQueryInterval+
                ", appScanSendInterval = " + this.appScanSendInterval+
                "}";
    }
}
