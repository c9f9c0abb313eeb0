/*
 * Wraps one AdInfo for one place and holds the state of a single display of that ad. This state is
 * one-shot impression and click flags, view and play timers, and an image download that other
 * managers drive. fireImpression and activate each send their tracking event through
 * TrackingManager at most once, guarded by atomic flags. loadResources starts one HTTP request per
 * image, and when the last request ends it posts the map to the main thread. cancelLoadResources
 * raises a generation counter so that any load started earlier reports nothing.
 * createVideoAdObject makes a looping twin of the ad, which releaseVideoAdObject cancels and
 * unregisters.
 */
package com.core.adnsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One ad shown in a place: the parsed AdInfo with the place's id and name and a UUID of its own,
 * the view and play time bookkeeping of ImpressionManager, and its resource loading.
 */
class AdObject {
    private static final String TAG = "AdObject";
    /**
     * Visible time after which a normal ad counts as viewed.
     */
    private static final long VIEW_THRESHOLD_MS = 500;

    interface LoadListener {
        void onFinished(AdObject adObject, HashMap<String, Bitmap> resources);
    }

    /**
     * A listener that can be cancelled: a load finishing after cancel calls cleanUp instead of
     * onFinished.
     */
    abstract static class CancellableLoadListener implements LoadListener {
        private volatile boolean cancelled;

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        abstract void cleanUp(AdObject adObject);
    }

    private final String placeId;
    private final String placeName;
    private final AdInfo adInfo;
    private final boolean looping;
    /**
     * This is random per instance, so the looping copy made by createVideoAdObject has a different
     * UUID from the ad it copies.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final AtomicBoolean impressed = new AtomicBoolean(false);
    private final AtomicBoolean activated = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Calls of loads in progress. They are only touched inside the synchronized load and cancel
     * methods, and only cancelLoadResources empties the list, so finished calls stay in it until
     * then.
     */
    private final List<Call> pendingCalls = new ArrayList<>();

    /**
     * A value of -1 means the timer has not started; resetViewTime sets it back to -1.
     */
    private volatile long viewStart = -1;
    private volatile long viewTime = 0;
    private volatile long playStart = -1;
    /**
     * No method resets play time, so once started it keeps measuring from its first update.
     */
    private volatile long playTime = -1;
    /**
     * Each load captures this value when it starts, and only cancelLoadResources increments it.
     */
    private volatile int loadGeneration = 0;

    AdObject(String placeId, String placeName, AdInfo adInfo) {
        this(placeId, placeName, adInfo, false);
    }

    private AdObject(String placeId, String placeName, AdInfo adInfo, boolean looping) {
        this.placeId = placeId;
        this.placeName = placeName;
        this.adInfo = adInfo;
        this.looping = looping;
    }

    String getPlaceId() {
        return placeId;
    }

    String getPlaceName() {
        return placeName;
    }

    AdInfo getAdInfo() {
        return adInfo;
    }

    String getUUID() {
        return uuid;
    }

    Trigger getAdTrigger() {
        return adInfo.getTrigger();
    }

    ImpressionCondition getImpressionCondition() {
        ImpressionCondition condition = adInfo.getImpressionCondition();
        // When the ad has no condition, each call returns a new default one, so callers never get
        // null.
        return condition != null ? condition : new ImpressionCondition();
    }

    List<Tracker> getImpressionTrackers() {
        return adInfo.getImpressionTrackers();
    }

    List<Tracker> getClickTrackers() {
        return adInfo.getClickTrackers();
    }

    /**
     * The view trackers, empty when the ad has none.
     */
    List<Tracker> getEventTrackers() {
        List<Tracker> trackers = adInfo.getViewTrackers();
        return trackers != null ? trackers : Collections.<Tracker>emptyList();
    }

    boolean isImpressed() {
        return impressed.get();
    }

    /**
     * Tracks the impression the first time only.
     */
    void fireImpression() {
        if (impressed.compareAndSet(false, true)) {
            TrackingManager.getInstance().track(this, null, new TrackingEvent(TrackingEventType.EVENT_IMPRESSION));
        }
    }

    boolean isActivated() {
        return activated.get();
    }

    /**
     * Tracks the click the first time only.
     */
    void activate() {
        if (activated.compareAndSet(false, true)) {
            TrackingManager.getInstance().track(this, null, new TrackingEvent(TrackingEventType.EVENT_CLICK));
        }
    }

    /**
     * The view time runs from the first update after a reset.
     */
    void updateViewTime(long now) {
        // For example, updates at 1000 and then 1600 give a view time of 600, which is past the
        // 500 ms threshold.
        if (viewStart < 0) {
            viewStart = now;
        }
        viewTime = now - viewStart;
    }

    void resetViewTime() {
        viewStart = -1;
        viewTime = 0;
    }

    long getViewTime() {
        return viewTime;
    }

    long getViewThreshold() {
        return VIEW_THRESHOLD_MS;
    }

    /**
     * -1 until the first update; then the time since that update.
     */
    void updatePlayTime(long now) {
        // For example, updates at 2000 and 2500 give a play time of 500, while an ad never updated
        // reports -1.
        if (playStart < 0) {
            playStart = now;
        }
        playTime = now - playStart;
    }

    long getPlayTime() {
        return playTime;
    }

    boolean isLooping() {
        return looping;
    }

    /**
     * A video ad with a cover image shows the cover before its impression can count.
     */
    boolean isNeedShowCoverImage() {
        return adInfo.getVideo() != null && adInfo.getCoverImage() != null;
    }

    /**
     * A looping copy of this ad for full-screen play.
     */
    AdObject createVideoAdObject() {
        // The copy shares the same AdInfo instance but gets its own flags, timers and UUID.
        return new AdObject(placeId, placeName, adInfo, true);
    }

    void releaseVideoAdObject(AdObject videoAd) {
        if (videoAd != null) {
            // Cancelling here stops the copy's downloads before it is dropped from CentralManager.
            // The context is not used by cancelLoadResources.
            videoAd.cancelLoadResources(null);
            CentralManager.getInstance().unregisterAd(videoAd);
        }
    }

    /**
     * The name a resource's bitmap is kept under: its name, or its type when it has none.
     */
    static String getResourceKey(AdImage image) {
        // If the name is empty and the type is null, the key is null, which HashMap accepts.
        return TextUtils.isEmpty(image.getName()) ? image.getType() : image.getName();
    }

    /**
     * Downloads the ad's images into a name-to-Bitmap map and hands it to the listener on the main
     * thread. Returns true only when there was nothing to download and the listener was called at
     * once.
     */
    synchronized boolean loadResources(Context context, final LoadListener listener) {
        final HashMap<String, Bitmap> resources = new HashMap<>();
        final List<AdImage> images = new ArrayList<>();
        // The images are tried in this order. Two images with the same key overwrite each other,
        // and the last response to arrive wins.
        for (AdImage image : new AdImage[]{adInfo.getCoverImage(), adInfo.getThumbnail(), adInfo.getBanner(), adInfo.getImage(), adInfo.getIcon()}) {
            if (image != null && !TextUtils.isEmpty(image.getUrl())) {
                images.add(image);
            }
        }

        if (images.isEmpty()) {
            // With nothing to download, the listener runs at once on the caller's thread and is
            // not posted.
            finishLoad(listener, resources);
            return true;
        }

        // The generation is captured before any request starts, so a cancel made while requests
        // are running makes this load stale.
        final int generation = loadGeneration;
        // Failures count down too, so the listener still runs when some or all downloads fail,
        // with the failed images missing from the map.
        final AtomicInteger remaining = new AtomicInteger(images.size());
        for (final AdImage image : images) {
            pendingCalls.add(HttpClient.get(context, image.getUrl(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.warn(TAG, "resource failed: " + image.getUrl() + " " + e);
                    done();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A body that does not decode, such as an error page, gives a null bitmap
                        // and adds nothing to the map.
                        byte[] bytes = response.body().bytes();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null) {
                            // OkHttp callbacks for different images can run at the same time on
                            // its threads, so the shared map is locked for each put.
                            synchronized (resources) {
                                resources.put(getResourceKey(image), bitmap);
                            }
                        }
                    } finally {
                        // The finally block makes sure the counter still goes down when reading
                        // the body throws.
                        response.close();
                        done();
                    }
                }

                private void done() {
                    // Only the callback that brings the count to zero posts, so the result is
                    // posted at most once per load.
                    if (remaining.decrementAndGet() == 0) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A load cancelled or replaced meanwhile reports nothing.
                                if (generation == loadGeneration) {
                                    finishLoad(listener, resources);
                                }
                            }
                        });
                    }
                }
            }));
        }
        return false;
    }

    /**
     * Drops the load in progress: its downloads stop and its listener is not called.
     */
    synchronized void cancelLoadResources(Context context) {
        // Raising the generation is what keeps the old listener from running. The cancelled calls
        // then fail, count down and post, but the check against loadGeneration drops their result.
        loadGeneration++;
        for (Call call : pendingCalls) {
            call.cancel();
        }
        pendingCalls.clear();
    }

    private void finishLoad(LoadListener listener, HashMap<String, Bitmap> resources) {
        // A listener cancelled before the result arrives gets cleanUp and not the resources.
        if (listener instanceof CancellableLoadListener && ((CancellableLoadListener) listener).isCancelled()) {
            ((CancellableLoadListener) listener).cleanUp(this);
        } else {
            listener.onFinished(this, resources);
        }
    }

    @Override
    public String toString() {
        return "AdObject(place = " + placeId + ", uuid = " + uuid + ")";
    }
}
