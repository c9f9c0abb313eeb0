/*
 * Base for the per-vendor trackers. Each one decides through accepts whether it handles a Tracker,
 * then sends, or builds the URL for, an impression, click or event, and reports through
 * ResultCallback. expandPlaceholders is the URL templating they share.
 */
package com.core.adnsdk;

import android.content.Context;
import android.view.View;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
abstract class TrackerBase {
    /**
     * Receives a URL from a tracker; TrackingManager's retry callback stores it for resending.
     */
    interface ResultCallback {
        void onResult(String url);
    }

    Context context;

    TrackerBase(Context context) {
        this.context = context;
    }

    abstract public boolean accepts(Tracker tracker);
    abstract public boolean sendImpression(Context context, Tracker tracker, ResultCallback callback);
    abstract public boolean sendClick(Context context, Tracker tracker, ResultCallback callback);
    abstract public boolean sendEvent(Context context, TrackingEvent event, Tracker tracker, View adView, AdObject adObject, ResultCallback callback);

    abstract public String getImpressionUrl(Context context, Tracker tracker);
    abstract public String getClickUrl(Context context, Tracker tracker);
    abstract public String getEventUrl(Context context, TrackingEvent event, Tracker tracker, AdObject adObject);

    /**
     * Replaces every "[timestamp]" with the current epoch milliseconds and every "[timezone]" with
     * the device time zone value. Both are formatted with Locale.US so the digits stay ASCII. For
     * example, "t=[timestamp]" at 12345 becomes "t=12345". A null url throws NullPointerException.
     */
    public String expandPlaceholders(String url) {
        String result = url;

        if (result.indexOf("[timestamp]") >= 0) {
            long ts     = System.currentTimeMillis();
            result = result.replace("[timestamp]", String.format(Locale.US, "%d", ts));
        }

        if (result.indexOf("[timezone]") >= 0) {
            // The time zone value is cast from long to int before formatting.
            int timeZone = (int)SDKController.getInstance().getDeviceInfo().getTimeZoneLong();
            result = result.replace("[timezone]", String.format(Locale.US, "%d", timeZone));
        }

        return result;
    }
}
