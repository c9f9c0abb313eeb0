/*
 * Process-wide singleton that ties each AdObject to its click view and, through ImpressionManager,
 * to impression observation. registerAdViews is the entry point after rendering. It connects a
 * found VideoPlayer's events to TrackingManager, installs the click listener and starts observing.
 * Attaching, resuming and showing observe the click view again, while detaching, pausing, errors
 * and unregistering stop the observation. Unregistering also drops the click view and the viewed
 * mark. Clicks go to TriggerManager with the click view's context.
 */
package com.core.adnsdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Joins ads, their views and players to impressions, clicks and tracking.
 */
class CentralManager {
    private static final String TAG = "CentralManager";

    private static volatile CentralManager instance;

    /**
     * Ids start at 1 and are never reused.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * An ad registered twice gets two ids. unregisterAdObject removes one matching entry per call.
     */
    private final Map<Integer, AdObject> adObjects = new ConcurrentHashMap<>();
    /**
     * AdObject does not override equals here, so keys match by instance, and a looping copy has
     * its own entry.
     */
    private final Map<AdObject, View> clickViews = new ConcurrentHashMap<>();
    private final Map<String, PlaceHandler> placeHandlers = new ConcurrentHashMap<>();
    private final Set<AdObject> viewedAds = Collections.newSetFromMap(new ConcurrentHashMap<AdObject, Boolean>());

    private CentralManager() {
    }

    /**
     * The double-checked lock relies on the volatile field, so a thread never sees a half-built
     * instance.
     */
    static CentralManager getInstance() {
        if (instance == null) {
            synchronized (CentralManager.class) {
                if (instance == null) {
                    instance = new CentralManager();
                }
            }
        }
        return instance;
    }

    int registerAdObject(AdObject adObject) {
        int id = nextId.getAndIncrement();
        adObjects.put(id, adObject);
        return id;
    }

    AdObject getAdObject(int id) {
        return adObjects.get(id);
    }

    void unregisterAdObject(AdObject adObject) {
        adObjects.values().remove(adObject);
    }

    PlaceHandler getPlaceHandler(String placeId) {
        PlaceHandler handler = placeHandlers.get(placeId);
        if (handler == null) {
            // putIfAbsent followed by get makes racing callers share one handler, though a losing
            // thread may build a PlaceHandler that is then thrown away.
            placeHandlers.putIfAbsent(placeId, new PlaceHandler(placeId));
            handler = placeHandlers.get(placeId);
        }
        return handler;
    }

    /**
     * Observes the layout for impressions with the VideoPlayer found among the media views, makes
     * the layout the click view, and tracks the player's events.
     */
    void registerAdViews(final AdObject adObject, ViewGroup layout, List<View> mediaViews) {
        VideoPlayer player = null;
        // If several media views are players, the last one in the list is used.
        for (View view : mediaViews) {
            if (view instanceof VideoPlayer) {
                player = (VideoPlayer) view;
            }
        }
        if (player != null) {
            player.setListener(new VideoPlayerListener() {
                @Override
                public void onVideoStarted(VideoPlayer videoPlayer) {
                    track(adObject, TrackingEventType.EVENT_WATCH_0);
                }

                @Override
                public void onVideoEnded(VideoPlayer videoPlayer, boolean error) {
                    // Playback that ends with an error is not tracked as fully watched.
                    if (!error) {
                        track(adObject, TrackingEventType.EVENT_WATCH_100);
                    }
                }

                @Override
                public void onVideoPaused(VideoPlayer videoPlayer) {
                    Logger.debug(TAG, "video paused: " + adObject);
                }

                @Override
                public void onVideoMuted(VideoPlayer videoPlayer) {
                    track(adObject, TrackingEventType.EVENT_MUTE);
                }

                @Override
                public void onVideoUnmuted(VideoPlayer videoPlayer) {
                    track(adObject, TrackingEventType.EVENT_UNMUTE);
                }
            });
        }
        setClickView(adObject, layout);
        ImpressionManager.getInstance().addObserved(adObject, layout, player);
    }

    private void track(AdObject adObject, TrackingEventType type) {
        // The click view is looked up when the event fires, so after unregisterAd it is null.
        TrackingManager.getInstance().track(adObject, clickViews.get(adObject), new TrackingEvent(type));
    }

    /**
     * A click on the view triggers the ad.
     */
    void setClickView(final AdObject adObject, View view) {
        clickViews.put(adObject, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClicked(adObject);
            }
        });
    }

    void onAdClicked(AdObject adObject) {
        // Without a registered click view, a click does nothing.
        View view = adObject == null ? null : clickViews.get(adObject);
        if (view != null) {
            new TriggerManager(view.getContext()).trigger(adObject);
        }
    }

    /**
     * Observes the ad's click view, with the VideoPlayer inside it, for impressions.
     */
    void showAdObject(AdObject adObject) {
        View view = adObject == null ? null : clickViews.get(adObject);
        // A click view that is missing or not a ViewGroup is not observed.
        if (view instanceof ViewGroup) {
            ImpressionManager.getInstance().addObserved(adObject, (ViewGroup) view, findPlayer(view));
        }
    }

    /**
     * The search is depth-first and returns the first player found, the view itself first.
     */
    private VideoPlayer findPlayer(View view) {
        if (view instanceof VideoPlayer) {
            return (VideoPlayer) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoPlayer player = findPlayer(group.getChildAt(i));
                if (player != null) {
                    return player;
                }
            }
        }
        return null;
    }

    void pauseAdObject(AdObject adObject) {
        ImpressionManager.getInstance().removeObserved(adObject);
    }

    void resumeAdObject(AdObject adObject) {
        showAdObject(adObject);
    }

    void onAdAttached(AdObject adObject) {
        showAdObject(adObject);
    }

    void onAdDetached(AdObject adObject) {
        pauseAdObject(adObject);
    }

    void onAdRendered(AdObject adObject) {
        Logger.debug(TAG, "ad rendered: " + adObject);
        // ImpressionManager.start is called again on every render.
        ImpressionManager.getInstance().start();
    }

    /**
     * Stops observing the ad and forgets its click view.
     */
    void unregisterAd(AdObject adObject) {
        if (adObject == null) {
            return;
        }
        ImpressionManager.getInstance().removeObserved(adObject);
        View view = clickViews.remove(adObject);
        if (view != null) {
            view.setOnClickListener(null);
        }
        // Clearing the mark lets EVENT_VIEW be tracked again if the same instance is shown later.
        viewedAds.remove(adObject);
    }

    void reportError(AdObject adObject, ErrorMessage error) {
        Logger.error(TAG, "ad error " + error + ": " + adObject);
        ImpressionManager.getInstance().removeObserved(adObject);
    }

    /**
     * Tracks EVENT_VIEW once per ad.
     */
    void onViewThresholdReached(AdObject adObject) {
        // Set.add returns false for an ad already in the set, which keeps this to one event per ad
        // until unregisterAd.
        if (viewedAds.add(adObject)) {
            track(adObject, TrackingEventType.EVENT_VIEW);
        }
    }
}
