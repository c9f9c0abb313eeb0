/*
 * Sends impression and click pings for trackers whose party, or URL when no party is set, contains
 * dcm in any case. Both pings expand the URL's placeholders with expandPlaceholders and fire an
 * asynchronous HTTP GET; getImpressionUrl and getClickUrl return that same expanded URL. Playback
 * events are not supported.
 */
package com.core.adnsdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class DcmTracker extends TrackerBase {
    private static final String LOG_TAG = "DcmTracking";
    private static final String DCM_KEYWORD = "dcm";

    DcmTracker(Context context) {
        super(context);
    }

    @Override
    public boolean accepts(Tracker tracker) {
        // A party of "DCM" matches, and so does any URL containing dcm as a substring when party
        // is empty.
        if (TextUtils.isEmpty(tracker.getParty())) {
            return tracker.getUrl().toLowerCase().contains(DCM_KEYWORD);
        } else {
            return tracker.getParty().toLowerCase().contains(DCM_KEYWORD);
        }
    }

    @Override
    public boolean sendImpression(Context context, Tracker tracker, final ResultCallback callback) {
        // The request uses this tracker's own context field, not the context argument.
        final String url = expandPlaceholders(tracker.getUrl());

        // the callback is only told about failed requests
        HttpClient.get(this.context, url, new Callback() {
            // On a network failure the callback, if any, receives the expanded URL; a response
            // with any HTTP status counts as success and is not reported.
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onResult(url);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is closed at once so its connection is released; the body is never
                // read.
                response.close();
            }
        });

        return true;
    }

    @Override
    public boolean sendClick(Context context, Tracker tracker, final ResultCallback callback) {
        final String url = expandPlaceholders(tracker.getUrl());

        // the callback is only told about failed requests
        HttpClient.get(this.context, url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onResult(url);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });

        return true;
    }

    @Override
    public boolean sendEvent(Context context, TrackingEvent event, Tracker tracker, View view, AdObject adObject, ResultCallback callback) {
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
}
