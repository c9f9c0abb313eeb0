/*
 * Abstract base for an app-scanning component. Subclasses supply scanning, request building,
 * config checks and storage, while this class holds the Android context, the shared storage key
 * names and limits, and the common steps. applyConfig validates a config, then loads saved state
 * and stores. release runs the subclass's cache and history clearing and then leaves context null.
 * The log helpers tag every message with the subclass's getTag.
 */
package com.core.adnsdk;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import junit.framework.Assert;

abstract class AppScanManager
{
    /**
     * ScanCallback reports the end of scanAdApps, ScanStatusCallback is what canScan takes, and
     * ScanResultListener receives the ads from requestAdConfig.
     */
    interface ScanCallback
    {
        void onComplete();

        void onFailure(String errMsg);
    }

    interface ScanStatusCallback
    {
        void onDone();

        void onFail(String errMsg);
    }

    interface ScanResultListener
    {
        void onError(String errMsg);

        void onResult(List<AdInfo> appList);
    }

    /**
     * 3600 × 1000 = 3,600,000, one hour in milliseconds.
     */
    protected static final long ONE_HOUR_MS = 3600 * 1000;
    protected static final long DEFAULT_RETRY_MS = 200;

    protected static final int MAX_HISTORY_APPS = 100;
    protected static final int MAX_SEND_APPS = 50;

    protected static final String HISTORY_APPS_KEY = "_appScanHistoryApps";
    protected static final String QUERY_TIMESTAMP_KEY = "_appScanQueryTimeStamp";
    protected static final String SEND_TIMESTAMP_KEY = "_appScanSendTimeStamp";
    protected static final String PREVIOUS_FETCH_TIME_KEY = "_previousFetchTime";
    protected static final String FETCH_COOL_TIME_KEY = "_fetchCoolTime";

    protected Context context;

    AppScanManager(Context ctx)
    {
        this.context = ctx;
    }

    public abstract String getName();

    public abstract String getTag();

    public abstract boolean isAppScanned(String packageName);

    public abstract void resetFlags();

    public abstract void loadState();

    public abstract void clearHistory();

    public abstract List<String> collectAppNames(@NonNull String placementId, @NonNull String configServerUrl, AdObject adRequest, TrackingEvent appScanEvent);

    public abstract boolean canScan(@NonNull String placementId, @NonNull String configServerUrl, @NonNull ScanStatusCallback callback);

    public abstract String buildRequestUrl(@NonNull String placementId, @NonNull String configServerUrl, AdObject adRequest, TrackingEvent appScanEvent);

    public abstract boolean requestAdConfig(@NonNull String placementId, @NonNull String configServerUrl,
            AdFormat format, int limit, @NonNull ScanResultListener listener);

    public abstract boolean scanAdApps(@NonNull String placementId, @NonNull String configServerUrl, AdObject adRequest, TrackingEvent appScanEvent, @NonNull ScanCallback callback);

    public abstract boolean isConfigValid(AdServerConfig config);

    public abstract boolean isEnabled();

    protected abstract void clearCache();

    protected abstract void storeConfig();

    public boolean applyConfig(@NonNull AdServerConfig config)
    {
        // Throws junit's AssertionFailedError on null, then returns false without loading or
        // storing anything if the subclass rejects the config.
        Assert.assertNotNull("AdServerConfig is null.", config);
        if (!isConfigValid(config))
            return false;

        // Returns true only after both steps run; an exception from either propagates to the
        // caller.
        loadState();
        storeConfig();

        return true;
    }

    public void release()
    {
        clearCache();
        clearHistory();
        // The context is dropped last, after the subclass hooks, which may still use it.
        context = null;
    }

    /**
     * Only retryCount 0 yields a delay; every other count returns 0. From a last delay of 0 or
     * exactly 120000 it returns 1000; otherwise it doubles the last delay, capped at 120000. For
     * example 1000 gives 2000, and 64000 gives 128000, capped to 120000. A following call with
     * 120000 then restarts at 1000.
     */
    protected long computeBackoff(int retryCount, long lastBackoffTime)
    {
        long retryTime = 0;

        switch (retryCount)
        {
            case 0:
                if (lastBackoffTime == 0 || lastBackoffTime == 120000L)
                {
                    retryTime = 1000L;
                }
                else
                {
                    retryTime = lastBackoffTime * 2;
                    if (retryTime > 120000L)
                        retryTime = 120000L;
                }
                break;

            case 1:
                break;

            default:
                break;
        }

        return retryTime;
    }

    public void logVerbose(String tag, String message)
    {
        Logger.verbose(tag, "@" + getTag() + " " + message);
    }

    public void logDebug(String tag, String message)
    {
        Logger.debug(tag, "@" + getTag() + " " + message);
    }

    public void logInfo(String tag, String message)
    {
        Logger.info(tag, "@" + getTag() + " " + message);
    }

    public void logWarn(String tag, String message)
    {
        Logger.warn(tag, "@" + getTag() + " " + message);
    }

    public void logError(String tag, String message)
    {
        Logger.error(tag, "@" + getTag() + " " + message);
    }
}
