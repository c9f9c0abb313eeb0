/*
 * Tracks ad impressions and clicks for trackers whose party, or URL when the party is empty,
 * contains the vendor keyword. Both send paths first rewrite the tracker URL through
 * buildTrackingUrl, which fills placeholder query parameters with device and user values from
 * SDKController. The rewritten URL then goes to MZMonitor, after it retries its cached requests.
 * If MZMonitor throws, the same URL is fetched with an asynchronous HttpClient GET whose outcome
 * is only logged. Events are not handled: sendEvent returns false and getEventUrl returns null.
 */
package com.core.adnsdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import com.miaozhen.mzmonitor.MZMonitor;

import java.io.IOException;
import java.util.Map;

/**
 * Support MiaoZhen.
 */
class MiaoZhenTracker extends TrackerBase {

    private static final String vendorKeyword = "miaozhen";
    private static final String logTag = "MiaoZhenTracking";

    MiaoZhenTracker(Context context) {
        super(context);
    }

    /**
     * The party is checked first, and the URL only when the party is empty. Both sides are
     * lowercased, so a party such as "MiaoZhen-CN" matches the lowercase keyword.
     */
    @Override
    public boolean accepts(Tracker tracker) {
        if (TextUtils.isEmpty(tracker.getParty())) {
            return tracker.getUrl().toLowerCase().contains(vendorKeyword);
        }
        return tracker.getParty().toLowerCase().contains(vendorKeyword);
    }

    /**
     * Returns true on both the MZMonitor path and the fallback path, so a failed request is seen
     * only in the logs.
     */
    @Override
    public boolean sendImpression(Context context, Tracker tracker, ResultCallback callback) {
        final String url = buildTrackingUrl(tracker.getUrl());
        try {
            Logger.debug(logTag, "MiaoZhen: impression url = " + url);
            // Cached requests are retried before the new one is tracked.
            MZMonitor.retryCachedRequests(context);
            MZMonitor.adTrack(context, url);
        } catch (Exception e) {
            Logger.error(logTag, "MiaoZhen: unhandled exception happened");
            // Fallback when MZMonitor throws: the same rewritten URL is requested directly, and
            // both outcomes are just logged.
            HttpClient.get(context, url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.debug(logTag, "MiaoZhen: failure: " + Utils.getStackTrace(e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Logger.debug(logTag, "MiaoZhen: success: " + response.body().string());
                }
            });
        }
        return true;
    }

    /**
     * Takes the same steps as sendImpression, with a click log message.
     */
    @Override
    public boolean sendClick(Context context, Tracker tracker, ResultCallback callback) {
        final String url = buildTrackingUrl(tracker.getUrl());
        try {
            Logger.debug(logTag, "MiaoZhen: click url = " + url);
            MZMonitor.retryCachedRequests(context);
            MZMonitor.adTrack(context, url);
        } catch (Exception e) {
            Logger.error(logTag, "MiaoZhen: unhandled exception happened");
            HttpClient.get(context, url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.debug(logTag, "MiaoZhen: failure: " + Utils.getStackTrace(e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Logger.debug(logTag, "MiaoZhen: success: " + response.body().string());
                }
            });
        }
        return true;
    }

    @Override
    public boolean sendEvent(Context context, TrackingEvent event, Tracker tracker,
                             View adView, AdObject ad, ResultCallback callback) {
        // MiaoZhen tracker does not support tracking events
        return false;
    }

    @Override
    public String getImpressionUrl(Context context, Tracker tracker) {
        return buildTrackingUrl(tracker.getUrl());
    }

    @Override
    public String getClickUrl(Context context, Tracker tracker) {
        return buildTrackingUrl(tracker.getUrl());
    }

    @Override
    public String getEventUrl(Context context, TrackingEvent event, Tracker tracker, AdObject ad) {
        return null;
    }

    /**
     * Returns null when the origin, its base URL or its query map cannot be obtained. Only keys
     * already in the query are overwritten, and no key is added. For example, "...?mo=1&nn="
     * becomes "...?mo=0&nn=<user id>" and keeps any other keys.
     */
    private String buildTrackingUrl(String origin) {
        if (origin == null) {
            return null;
        }

        String baseUrl = UrlParser.getBaseUrl(origin);
        if (baseUrl == null) {
            return null;
        }
        Map<String, String> params = UrlParser.getQueryParams(origin);
        if (params == null) {
            return null;
        }

        final String defaultTouchScreen = "0";

        if (params.containsKey("mo")) {
            // Overwrite existing value
            params.put("mo", defaultTouchScreen);
        }
        if (params.containsKey("ns")) {
            params.put("ns", SDKController.getInstance().getDeviceInfo().getIPAddress());
        }
        if (params.containsKey("m1")) {
            params.put("m1", Utils.hash(SDKController.getInstance().getDeviceInfo().getAndroidId()));
        }
        if (params.containsKey("m1a")) {
            params.put("m1a", SDKController.getInstance().getDeviceInfo().getAndroidId());
        }
        if (params.containsKey("m2")) {
            params.put("m2", SDKController.getInstance().getDeviceInfo().getIMEI());
        }
        // The MAC is read once and used in two forms: m6 hashes it with colons, and m6a hashes it
        // without them. If the MAC is null, both keys keep their original values.
        String macAddress = SDKController.getInstance().getDeviceInfo().getWifiMac();
        String strippedMacAddress = stripColons(macAddress);
        if (params.containsKey("m6") && macAddress != null) {
            params.put("m6", Utils.hash(macAddress));
        }
        if (params.containsKey("m6a") && strippedMacAddress != null) {
            params.put("m6a", Utils.hash(strippedMacAddress));
        }
        if (params.containsKey("nn")) {
            params.put("nn", SDKController.getInstance().getUserId());
        }

        return UrlParser.buildUrl(baseUrl, params);
    }

    /**
     * Splits on ':' and joins with an empty separator, so "aa:bb:cc" becomes "aabbcc". A string
     * with no colon is returned with the same content.
     */
    private String stripColons(String str) {
        if (str == null) {
            return null;
        } else {
            String[] elements = str.split(":");
            return TextUtils.join("", elements);
        }
    }
}
