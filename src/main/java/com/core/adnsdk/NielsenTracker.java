package com.core.adnsdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

/**
 * Sends impression and click pings by HTTP for trackers whose party contains "nielsen", or whose
 * URL does when the party is empty. Video events are not handled.
 */
class NielsenTracker extends TrackerBase {
    private static final String NIELSEN_KEYWORD = "nielsen";

    NielsenTracker(Context context) {
        super(context);
    }

    @Override
    public boolean accepts(Tracker tracker) {
        String text = TextUtils.isEmpty(tracker.getParty()) ? tracker.getUrl() : tracker.getParty();
        return text.toLowerCase().contains(NIELSEN_KEYWORD);
    }

    @Override
    public boolean sendImpression(Context context, Tracker tracker, ResultCallback callback) {
        send(expandPlaceholders(tracker.getUrl()), callback);
        return true;
    }

    @Override
    public boolean sendClick(Context context, Tracker tracker, ResultCallback callback) {
        send(expandPlaceholders(tracker.getUrl()), callback);
        return true;
    }

    @Override
    public boolean sendEvent(Context context, TrackingEvent event, Tracker tracker, View adView, AdObject adObject, ResultCallback callback) {
        // not supported
        return false;
    }

    @Override
    public String getImpressionUrl(Context context, Tracker tracker) {
        return expandPlaceholders(tracker.getUrl());
    }

    @Override
    public String getClickUrl(Context context, Tracker tracker) {
        return expandPlaceholders(tracker.getUrl());
    }

    @Override
    public String getEventUrl(Context context, TrackingEvent event, Tracker tracker, AdObject adObject) {
        // not supported
        return null;
    }

    /**
     * The callback is only told about requests that got no response.
     */
    private void send(final String url, final ResultCallback callback) {
        HttpClient.get(this.context, url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onResult(url);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
