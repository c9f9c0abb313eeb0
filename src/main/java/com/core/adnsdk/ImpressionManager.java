/*
 * Tracks how much of each ad view is on screen, to decide when an impression fires and when an
 * attached video plays. addObserved registers a view, an ad and an optional player, then starts
 * one background thread that runs ImpressionTracker repeatedly. Each pass sends every entry
 * through processImpression, which checks isRenderable and isAreaVisible, adds visible time to the
 * entry's ObservedImpression, and updates the ad's view and play times. All shared state is kept
 * in concurrent maps, so callers can add and remove entries while a pass is iterating. The
 * suspended flag and the per-placement flags let callers pause tracking or make an ad count as
 * already impressed.
 */
package com.core.adnsdk;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class ImpressionManager {

    private static final String TAG = "ImpressionManager";
    private static final long INITIAL_DELAY_MS = 0L;
    private static final long TRACK_INTERVAL_MS = 250L;

    /**
     * A single thread means two passes never run at the same time.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> trackerFuture = null;

    private final ConcurrentHashMap<AdObject, ObservedImpression> observed = new ConcurrentHashMap<>();
    /**
     * Set to false when an ad is added and to true when it is removed, then wiped at the end of
     * every pass. A true value therefore lasts only for the pass in progress, and it stops that
     * pass from restarting playback for a removed entry it still visits.
     */
    private final ConcurrentHashMap<AdObject, Boolean> impressedFlags = new ConcurrentHashMap<>();
    /**
     * Keyed by placement id. A true value makes passes treat that placement's ads as impressed,
     * which skips starting playback and updating play time. A false or missing value falls back to
     * impressedFlags.
     */
    private final ConcurrentHashMap<String, Boolean> placementEnabled = new ConcurrentHashMap<>();
    /**
     * While true, every visibility check fails, so passes reset view times and stop players as if
     * the views were hidden.
     */
    private volatile boolean suspended;

    private static volatile ImpressionManager instance;

    private ImpressionManager() {
    }

    /**
     * Double-checked locking on the volatile field creates exactly one instance, even when several
     * threads make the first call together.
     */
    public static ImpressionManager getInstance() {
        if (instance == null) {
            synchronized (ImpressionManager.class) {
                if (instance == null) {
                    instance = new ImpressionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Also shuts the executor down. The instance itself is kept, so a later start fails to
     * schedule and only logs an error.
     */
    public void release() {
        if (trackerFuture != null) {
            trackerFuture.cancel(true);
        }
        executor.shutdown();
    }

    /**
     * Schedules only when nothing is scheduled yet or the previous future is done, and a cancelled
     * future counts as done. Repeated calls from addObserved therefore never stack up trackers.
     */
    public void start() {
        if (trackerFuture == null || trackerFuture.isDone()) {
            try {
                // With a fixed delay, each 250 ms wait starts after the previous pass finishes, so
                // a slow pass delays the next one instead of overlapping it.
                trackerFuture = executor.scheduleWithFixedDelay(new ImpressionTracker(), INITIAL_DELAY_MS, TRACK_INTERVAL_MS, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                Logger.error(TAG, "Activate tracker failed.");
            }
        }
    }

    /**
     * Interrupts any running pass but keeps the observed entries, so the next addObserved starts
     * tracking them again.
     */
    public void stop() {
        if (trackerFuture != null) {
            Logger.debug(TAG, "Stop impression tracker.");
            trackerFuture.cancel(true);
        }
    }

    public boolean isObserved(AdObject adObject) {
        if (adObject == null) {
            return false;
        }
        return observed.containsKey(adObject);
    }

    /**
     * Marks the ad as impressed before stopping its player, so a pass that is still running does
     * not restart playback.
     */
    private void stopPlayback(AdObject adObject) {
        if (adObject != null) {
            markImpressed(adObject);
            ObservedImpression impression = observed.get(adObject);
            if (impression != null && impression.getPlayer() != null) {
                impression.getPlayer().stopPlayback();
            }
        }
    }

    private void resetImpressed(AdObject adObject) {
        if (adObject != null) {
            clearImpressed(adObject);
        }
    }

    /**
     * Stops playback before dropping the entry. It returns true for any non-null ad, even one that
     * was not being observed.
     */
    public boolean removeObserved(AdObject adObject) {
        if (adObject == null) {
            return false;
        }

        Logger.debug(TAG, "Remove observe object! (" + adObject + ")");
        stopPlayback(adObject);
        observed.remove(adObject);
        return true;
    }

    /**
     * Unlike removeObserved, this does not stop players or mark ads, and the tracker keeps running
     * over the empty map.
     */
    public void clearObserved() {
        Logger.debug(TAG, "Clear observe object!");
        observed.clear();
    }

    /**
     * Replaces any existing entry for the same ad, and the new ObservedImpression starts with zero
     * view time, zero accumulated time and zero misses. It returns false only when the view or the
     * ad is null.
     */
    public boolean addObserved(AdObject adObject, ViewGroup view, VideoPlayer player) {
        if (view == null || adObject == null) {
            return false;
        }

        Logger.debug(TAG, "Add observe object to ImpressionManager! (" + adObject + ")");
        resetImpressed(adObject);
        observed.put(adObject, new ObservedImpression(view, adObject, player));
        start();
        return true;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void enablePlacement(String placement) {
        placementEnabled.put(placement, true);
    }

    public void disablePlacement(String placement) {
        placementEnabled.put(placement, false);
    }

    public void resetPlacement(String placement) {
        placementEnabled.remove(placement);
    }

    private void markImpressed(AdObject adObject) {
        impressedFlags.put(adObject, true);
    }

    private void clearImpressed(AdObject adObject) {
        impressedFlags.put(adObject, false);
    }

    class ImpressionTracker implements Runnable {

        @Override
        public void run() {
            try {
                // Iterators over a ConcurrentHashMap never throw ConcurrentModificationException,
                // so entries added or removed during a pass may or may not be visited.
                Set<Map.Entry<AdObject, ObservedImpression>> entrySet = observed.entrySet();
                for (Iterator<Map.Entry<AdObject, ObservedImpression>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
                    // This inner try means one failing entry does not skip the rest. The outer
                    // catch keeps exceptions from leaving run, which would cancel all later
                    // scheduled runs.
                    try {
                        Map.Entry<AdObject, ObservedImpression> entry = iterator.next();
                        processImpression(entry.getValue());
                    } catch (Exception ex) {
                        Logger.error(TAG, "ImpressionTracker: error = " + Utils.getStackTrace(ex));
                    }
                }
                impressedFlags.clear();
            } catch (Exception ex) {
                Logger.error(TAG, "ImpressionTracker: error = " + Utils.getStackTrace(ex));
            }
        }

        /**
         * Returns true when the ad counts as impressed in this pass and false otherwise.
         */
        boolean processImpression(ObservedImpression oi) {
            long now = System.currentTimeMillis();
            AdObject adObject = oi.getAdObject();
            VideoPlayer player = oi.getPlayer();
            if (!isRenderable(oi.getView())) {
                // missCount counts consecutive passes in which the view could not render. After 10
                // such passes, about 2.5 s at the 250 ms delay, NOTVISIBLE is reported again on
                // every further missed pass until the view renders.
                int missCount = oi.getMissCount() + 1;
                if (missCount >= ObservedImpression.MAX_MISSES) {
                    CentralManager.getInstance().reportError(adObject, ErrorMessage.NOTVISIBLE);
                }
                oi.setMissCount(missCount);
                return false;
            } else {
                oi.setMissCount(0);
            }

            // Only this mode drives the player: it starts playback while the view is visible and
            // stops it when the view is hidden.
            if (oi.getCondition().getMode() == ImpressionCondition.ImpressionMode.AUTO_PLAY) {
                // viewable condition manager
                if (!suspended && isAreaVisible(oi.getView(), oi.getCondition().getAreaPercent())) {
                    oi.accumulate(now);
                    // accumulate runs before setViewStart, so each visible pass adds the time
                    // since the previous visible pass. The first visible pass after a hidden one
                    // adds nothing, because the view start is -1.
                    oi.setViewStart(now);
                    // check cover image before track impression condition
                    if (adObject.isNeedShowCoverImage() && oi.getAccumulatedMs() < ObservedImpression.MIN_VISIBLE_MS) {
                        // Accumulated time is not reset while the view is hidden, so this gate
                        // counts total visible time. With passes at 0, 250 and 500 ms the totals
                        // are 0, 250 and 500, so the third pass proceeds.
                        return false;
                    }
                    // check placement flag: enabled, impressed
                    boolean placementFlag = false;
                    if (placementEnabled.get(adObject.getPlaceId()) != null) {
                        placementFlag = placementEnabled.get(adObject.getPlaceId());
                    }
                    // impressed is true when the placement flag is true. Otherwise it takes the
                    // ad's impressedFlags value, which defaults to false.
                    boolean impressed = placementFlag;
                    if (!placementFlag && impressedFlags.get(adObject) != null) {
                        impressed = impressedFlags.get(adObject);
                    }
                    if (player != null && !impressed) {
                        // Play time is updated on first playback, when it is -1, and afterwards
                        // only while the player is playing.
                        if (adObject.getPlayTime() == -1 || player.isPlaying()) {
                            adObject.updatePlayTime(now);
                        }
                        player.startPlayback(adObject.isLooping());
                    }
                    adObject.updateViewTime(now);
                    // The isImpressed check fires the impression only once. After that, every
                    // visible pass returns true.
                    if (adObject.getViewTime() >= oi.getCondition().getDuration()) {
                        if (!adObject.isImpressed()) {
                            adObject.fireImpression();
                        }
                        return true;
                    }
                } else {
                    // View time restarts from zero here, so the required duration must be met in
                    // one continuous visible stretch.
                    oi.resetViewStart();
                    adObject.resetViewTime();
                    if (player != null) {
                        player.stopPlayback();
                    }
                }
                if (adObject.isImpressed()) {
                    return true;
                }
            } else {
                // check impressed
                if (adObject.isImpressed()) {
                    // Once an ad is impressed in this mode, its entry is no longer tracked, and
                    // view time stops updating.
                    return true;
                }
                // viewable condition manager
                if (!suspended && isAreaVisible(oi.getView(), oi.getCondition().getAreaPercent())) {
                    oi.accumulate(now);
                    oi.setViewStart(now);
                    // check cover image before track impression condition
                    if (adObject.isNeedShowCoverImage() && oi.getAccumulatedMs() < ObservedImpression.MIN_VISIBLE_MS) {
                        return false;
                    }
                    // check placement flag: enabled, impressed
                    boolean placementFlag = false;
                    if (placementEnabled.get(adObject.getPlaceId()) != null) {
                        placementFlag = placementEnabled.get(adObject.getPlaceId());
                    }
                    boolean impressed = placementFlag;
                    if (!placementFlag && impressedFlags.get(adObject) != null) {
                        impressed = impressedFlags.get(adObject);
                    }
                    // Play time is set only once, on the first qualifying visible pass, and only
                    // when neither flag marks the ad as impressed.
                    if (!placementFlag && !impressed && adObject.getPlayTime() == -1) {
                        adObject.updatePlayTime(now);
                    }
                    adObject.updateViewTime(now);
                    long viewTime = adObject.getViewTime();
                    if (viewTime >= oi.getCondition().getDuration()) {
                        if (!adObject.isImpressed()) {
                            adObject.fireImpression();
                        }
                        return true;
                    } else if (viewTime >= adObject.getViewThreshold()) {
                        // Runs on every visible pass while view time is between the threshold and
                        // the duration, not just once.
                        CentralManager.getInstance().onViewThresholdReached(adObject);
                    }
                } else {
                    oi.resetViewStart();
                    adObject.resetViewTime();
                }
            }
            return false;
        }

        // Returns false only when the view is fully on screen and no later sibling of it or of its parents overlaps it.
        private boolean isObscured(View view) {
            Rect r = new Rect();
            boolean visible = view.getGlobalVisibleRect(r);
            int viewHeight = view.getMeasuredHeight();
            boolean fullHeightIsVisible = r.bottom - r.top >= viewHeight;
            boolean fullWidthIsVisible = r.right - r.left >= view.getMeasuredWidth();

            // getGlobalVisibleRect returns false when no part of the view is on screen. The two
            // size checks compare the visible rect with the measured size, so a partly clipped
            // view also counts as obscured.
            if (visible && fullHeightIsVisible && fullWidthIsVisible) {
                Rect visRect = new Rect();
                view.getGlobalVisibleRect(visRect);

                ViewGroup parent;
                // Walks up the parent chain. A hidden ancestor, or a view missing from its
                // parent's child list, counts as obscured.
                for (; view.getParent() instanceof ViewGroup; view = parent) {
                    parent = (ViewGroup) view.getParent();
                    if (parent.getVisibility() != View.VISIBLE) {
                        return true;
                    }
                    int startChild = indexOfChild(view, parent);
                    if (startChild == -1) {
                        return true;
                    }
                    // Only siblings at higher indexes are checked, because they are drawn after
                    // the view and so over it. Each one is compared with the original view's
                    // visible rect.
                    for (int i = startChild + 1; i < parent.getChildCount(); i++) {
                        View otherChild = parent.getChildAt(i);
                        Rect otherChildRect = new Rect();
                        otherChild.getGlobalVisibleRect(otherChildRect);
                        if (Rect.intersects(visRect, otherChildRect)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Compares children by identity and returns -1 when the child is not found.
         */
        private int indexOfChild(View child, ViewGroup parent) {
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View item = parent.getChildAt(i);
                if (item == child) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Compares the share of the view's laid-out area that is on screen with conditionArea,
         * given as a percentage.
         */
        private boolean isAreaVisible(View view, double conditionArea) {
            boolean areaVisible = false;
            if (view != null && view.isShown() && view.getVisibility() == View.VISIBLE) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                int viewArea = rect.width() * rect.height();
                int totalArea = view.getWidth() * view.getHeight();
                // The percentage is rounded half up: a 100x100 view with 100x60 on screen gives
                // 60, and 49.6 becomes 50, which passes a condition of 50. A zero-size view always
                // gives 0.
                long percentageVisible = totalArea > 0 ? (long) (100.0 * viewArea / totalArea + 0.5) : 0;
                areaVisible = percentageVisible >= conditionArea;
            }
            return areaVisible;
        }

        private boolean isRenderable(View view) {
            if (VersionUtils.hasHoneycomb()) {
                // Requires an area above 1 pixel, so a 1x1 or zero-size view fails. This branch
                // also requires full opacity: the 1e-9 margin is too small to matter for a float
                // alpha, so an alpha of 0.99 fails.
                return (view.getAlpha() + 1.0e-9) >= 1.0 && view.getWidth() * view.getHeight() > 1;
            } else {
                return view.getWidth() * view.getHeight() > 1;
            }
        }
    }

    /**
     * Holds one observed view, its ad, its optional player, and the ad's impression condition read
     * once at construction, together with the timing state processImpression updates on each pass.
     */
    class ObservedImpression {

        /**
         * Caps accumulated visible time at one hour, 3,600,000 ms.
         */
        private static final long MAX_VIEW_TIME_MS = 60 * 60 * 1000;

        public static final long MIN_VISIBLE_MS = 500;
        /**
         * Number of consecutive unrenderable passes after which a NOTVISIBLE error is reported.
         */
        public static final int MAX_MISSES = 10;

        private final View view;
        private final AdObject adObject;
        private final VideoPlayer player;
        private final ImpressionCondition condition;
        /**
         * A value of -1 means the view is not currently in a visible stretch.
         */
        private long viewStartMs;
        private long accumulatedMs;
        private int missCount;

        ObservedImpression(View view, AdObject adObject, VideoPlayer player) {
            this.view = view;
            this.adObject = adObject;
            // Resets the ad's view time, so an ad that is added again starts counting from zero.
            this.adObject.resetViewTime();
            this.player = player;
            this.condition = adObject.getImpressionCondition();
            this.viewStartMs = -1;
            this.accumulatedMs = 0;
            this.missCount = 0;
        }

        public View getView() {
            return view;
        }

        public AdObject getAdObject() {
            return adObject;
        }

        public VideoPlayer getPlayer() {
            return player;
        }

        public ImpressionCondition getCondition() {
            return condition;
        }

        public void setViewStart(long viewStartMs) {
            this.viewStartMs = viewStartMs;
        }

        public void resetViewStart() {
            this.viewStartMs = -1;
        }

        public void accumulate(long now) {
            // Adds nothing when no visible stretch is in progress, or when the clock reads earlier
            // than the recorded start.
            if (viewStartMs != -1 && now >= viewStartMs) {
                accumulatedMs = accumulatedMs + (now - viewStartMs);
                // cap at the maximum view time
                if (accumulatedMs > MAX_VIEW_TIME_MS) {
                    // This cap keeps the total at 3,600,000 ms however long the view stays
                    // visible.
                    accumulatedMs = MAX_VIEW_TIME_MS;
                }
            }
        }

        public long getAccumulatedMs() {
            return accumulatedMs;
        }

        public void setMissCount(int missCount) {
            this.missCount = missCount;
        }

        public int getMissCount() {
            return missCount;
        }
    }
}
