/*
 * Sends a place's tracking events and reads its retry flag. Both use settings stored under the
 * place id in the config cache of the started SDKController. sendTrackingEvent builds a JSON event
 * and POSTs it asynchronously. Early failures reach the TrackingCallback on the calling thread;
 * HTTP results reach it on an OkHttp thread.
 */
package com.core.adnsdk;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one place's tracking events to the tracking url of the place's config.
 */
class PlaceHandler {
    interface TrackingCallback {
        void onSuccess();

        void onFailure(String message);
    }

    static final String TRACK_URL_KEY = "track_url";
    static final String RETRY_KEY = "retry";

    private final String placeId;

    PlaceHandler(String placeId) {
        this.placeId = placeId;
    }

    /**
     * POSTs the event as JSON; without a tracking url in the config nothing is sent and the
     * callback is told.
     */
    void sendTrackingEvent(String placeId, String placeName, AdObject adObject, TrackingEvent event, final TrackingCallback callback) {
        // getInstance() throws IllegalStateException until getInstance(Context) has run, so this
        // method needs the SDK started first.
        SDKController controller = SDKController.getInstance();
        // The placeId parameter, not the field, picks the config here, while isRetryEnabled uses
        // the field.
        String url = controller.getConfigCache().getString(placeId, TRACK_URL_KEY);
        if (TextUtils.isEmpty(url)) {
            callback.onFailure("no tracking url for place " + placeId);
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("name", event.getEventName());
            json.put("code", event.getEventCode());
            json.put("label", event.getEventLabel());
            json.put("place", placeName);
            json.put("ad", adObject.getAdInfo().getAdId());
            json.put("time", System.currentTimeMillis());
            // isTestMode in SDKController returns false for every place, so testMode is always
            // sent as false.
            json.put("testMode", controller.isTestMode(placeId));
        } catch (JSONException e) {
            callback.onFailure(e.getMessage());
            return;
        }

        HttpClient.post(null, url, json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(String.valueOf(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any status outside 200 to 299 is reported with its code, for example "HTTP 503".
                // The body is never read, and the response is closed after the callback.
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("HTTP " + response.code());
                }
                response.close();
            }
        });
    }

    /**
     * True when the place's config has "retry" set to true.
     */
    boolean isRetryEnabled() {
        // parseBoolean is true only for "true" in any letter case, so a missing or null value, "1"
        // or "yes" all mean no retry.
        return Boolean.parseBoolean(SDKController.getInstance().getConfigCache().getString(placeId, RETRY_KEY));
    }
}
