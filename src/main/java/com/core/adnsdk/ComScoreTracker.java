/*
 * Forwards video playback events to the comScore Analytics library for trackers whose party, or
 * URL when no party is set, names comscore. Every use first checks by reflection that the library
 * class is on the classpath, so the tracker does nothing when it is absent. Playback events are
 * mapped to event names, which fill the placement and event placeholders of the tracker URL before
 * it is passed with the ad's view to trackNativeView. Impressions and clicks are not handled.
 */
package com.core.adnsdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.comscore.Analytics;
import com.comscore.PartnerConfiguration;

class ComScoreTracker extends TrackerBase {
    private static final String LOG_TAG = "ComScoreTracking";
    private static final String PARTNER_KEYWORD = "comscore";

    private static boolean initialized = false;

    ComScoreTracker(Context context) {
        super(context);

        if (isComScoreAvailable()) {
            PartnerConfiguration appConfig = new PartnerConfiguration.Builder()
                    .partnerId("PARTNER_ID_PLACEHOLDER")
                    .build();
            Analytics.getConfiguration().addClient(appConfig);
            Analytics.start(this.context);

            initialized = true;
        }
    }

    @Override
    public boolean accepts(Tracker tracker) {
        // The match is a case-insensitive substring test, so a party of "ComScore VCE" is
        // accepted; the URL is consulted only when party is null or empty.
        if (TextUtils.isEmpty(tracker.getParty())) {
            return tracker.getUrl().toLowerCase().contains(PARTNER_KEYWORD);
        } else {
            return tracker.getParty().toLowerCase().contains(PARTNER_KEYWORD);
        }
    }

    @Override
    public boolean sendImpression(Context context, Tracker tracker, ResultCallback callback) {
        // not supported
        return false;
    }

    @Override
    public boolean sendClick(Context context, Tracker tracker, ResultCallback callback) {
        // not supported
        return false;
    }

    @Override
    public boolean sendEvent(Context context, TrackingEvent event, Tracker tracker, View view, final AdObject adObject, final ResultCallback callback) {
        // Returns true even when the library is missing or the event has no mapped name, in which
        // case nothing is sent.
        if (isComScoreAvailable()) {
            String eventName = mapEventName(event);

            if (eventName != null) {
                // Unlike getEventUrl, the URL sent here gets no uuid parameter.
                String url = buildUrl(tracker.getUrl(), adObject, eventName);

                Analytics.getSharedVceInstance(this.context)
                        .trackNativeView(view, eventName, url, null);

                Logger.warn(LOG_TAG, "send comscore tracking event: " + eventName);
            }
        }

        return true;
    }

    public void trackMopubEvent(String url, View view, String eventName) {
        if (isComScoreAvailable() && url != null && !url.isEmpty()) {
            // Only URLs containing scorecardresearch are forwarded; other URLs and a missing
            // library are ignored silently.
            if (url.contains("scorecardresearch")) {
                Analytics.getSharedVceInstance(context)
                        .trackNativeView(view, eventName, url, null);

                Logger.warn(LOG_TAG, "send comscore tracking event from mopub: " + eventName);
            }
        }
    }

    @Override
    public String getImpressionUrl(Context context, Tracker tracker) {
        return null;
    }

    @Override
    public String getClickUrl(Context context, Tracker tracker) {
        return null;
    }

    @Override
    public String getEventUrl(Context context, TrackingEvent event, Tracker tracker, AdObject adObject) {
        if (isComScoreAvailable()) {
            String eventName = mapEventName(event);

            if (eventName != null) {
                // For the template p=[placement_id]&e=[event_name], placement home and
                // EVENT_WATCH_50 this gives p=home&e=midPoint&uuid= followed by the ad's UUID.
                String result = buildUrl(tracker.getUrl(), adObject, eventName);
                result = appendUuid(result, adObject);
                return result;
            }
        }

        return null;
    }

    private boolean isComScoreAvailable() {
        boolean result = false;
        try {
            // Class.forName throws ClassNotFoundException when the class is not on the classpath,
            // which leaves result false.
            Class.forName("com.comscore.Analytics");
            result = true;
        } catch (ClassNotFoundException e) {
            // class not present.
        }

        return result;
    }

    private String buildUrl(String url, AdObject adObject, String event) {
        String result = url;

        // Each placeholder is replaced at every occurrence; a URL without them is returned
        // unchanged.
        if (result.indexOf("[placement_id]") >= 0) {
            result = result.replace("[placement_id]", adObject.getPlaceName());
        }

        if (result.indexOf("[event_name]") >= 0) {
            result = result.replace("[event_name]", event);
        }

        return result;
    }

    private String appendUuid(String url, AdObject adObject) {
        // The parameter is always joined with &, so the URL is expected to carry a query string
        // already.
        url += "&uuid=" + adObject.getUUID();
        return url;
    }

    private String mapEventName(TrackingEvent event) {
        // Ten playback event types map to names; every other type yields null, which makes
        // sendEvent send nothing and getEventUrl return null.
        if (event.getEvent() == TrackingEventType.EVENT_WATCH_0) {
            return "start";
        } else if (event.getEvent() == TrackingEventType.EVENT_WATCH_25) {
            return "firstQuartile";
        } else if (event.getEvent() == TrackingEventType.EVENT_WATCH_50) {
            return "midPoint";
        } else if (event.getEvent() == TrackingEventType.EVENT_WATCH_75) {
            return "thirdQuartile";
        } else if (event.getEvent() == TrackingEventType.EVENT_WATCH_100) {
            return "complete";
        } else if (event.getEvent() == TrackingEventType.EVENT_MUTE) {
            return "mute";
        } else if (event.getEvent() == TrackingEventType.EVENT_UNMUTE) {
            return "unmute";
        } else if (event.getEvent() == TrackingEventType.EVENT_REPLAY) {
            return "rewind";
        } else if (event.getEvent() == TrackingEventType.EVENT_FULLSCREEN) {
            return "fullscreen";
        } else if (event.getEvent() == TrackingEventType.EVENT_LEAVE_FULLSCREEN) {
            return "exitfullscreen";
        }

        return null;
    }
}
