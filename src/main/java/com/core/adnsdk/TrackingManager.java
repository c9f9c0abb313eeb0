/*
 * Process-wide singleton that takes ad tracking events from any thread and queues them for a
 * background EventService thread. That thread notifies the ad's PlaceHandler and every registered
 * vendor tracker that accepts one of the ad's trackers. When the handler enables retries, URLs
 * reported by trackers are saved in a ThirdPartyTrackingDao. A RetryService thread resends them in
 * small batches, sleeping longer per RetryPolicy after consecutive failures. init must run before
 * track, getTracker or resolveUrl, which otherwise throw IllegalStateException.
 */
package com.core.adnsdk;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings("WeakerAccess")
class TrackingManager {

    /**
     * Double-checked locking on a volatile field creates a single instance.
     */
    public static TrackingManager getInstance() {
        if (instance == null) {
            synchronized (TrackingManager.class) {
                if (instance == null) {
                    instance = new TrackingManager();
                }
            }
        }
        return instance;
    }

    private TrackingManager() {
    }

    /**
     * Starts both worker threads and registers one tracker per Vendor. The retry thread is given
     * the same store that retry callbacks insert into.
     */
    public void init(Context context) {
        this.appContext  = context;

        // event handling thread
        this.eventService = new EventService();
        this.eventService.start();

        // init third party tracking database
        this.logStore = new ThirdPartyTrackingDao(this.appContext);

        // resend old failed log cache thread
        this.retryService = new RetryService(this.logStore);
        this.retryService.start();

        // create third party tracking executor
        this.trackers = new HashMap<>();
        this.trackers.put(Vendor.MIAOZHEN, new MiaoZhenTracker(this.appContext));
        this.trackers.put(Vendor.COMSCORE, new ComScoreTracker(this.appContext));
        this.trackers.put(Vendor.DCM, new DcmTracker(this.appContext));
        this.trackers.put(Vendor.NIELSEN, new NielsenTracker(this.appContext));
    }

    public TrackerBase getTracker(Vendor party) {
        if (this.appContext == null) throw new IllegalStateException("init not called");
        // Returns null for a vendor with no registered tracker.
        return this.trackers.get(party);
    }

    /**
     * Stops both threads and closes the store. The event queue is emptied by the event thread when
     * its loop ends.
     */
    public void shutdown() {
        if (this.eventService != null) {
            this.eventService.requestStop();
            this.eventService = null;
        }

        if (logStore != null) {
            logStore.close();
            logStore = null;
        }

        if (retryService != null) {
            retryService.requestStop();
            retryService = null;
        }

        trackers.clear();
        appContext = null;
    }

    /**
     * Only queues the event, so the call returns at once; sending happens later on the event
     * thread.
     */
    public void track(AdObject info, View adView, TrackingEvent event) {
        if (this.appContext == null) throw new IllegalStateException("init not called");
        eventService.enqueue(info, adView, event);
    }

    /**
     * Starts from the tracker's own URL. The first accepting vendor tracker, in HashMap order,
     * builds the impression, click or event URL. The raw URL is returned when none accepts.
     */
    public String resolveUrl(TrackingEvent tracking, AdObject adObject, Tracker tp) {
        String result;

        if (appContext == null) throw new IllegalStateException("init not called");
        result = tp.getUrl();

        for (TrackerBase v : this.trackers.values()) {
            if (v.accepts(tp)) {
                result = (tracking.getEvent() == TrackingEventType.EVENT_IMPRESSION)
                        ? v.getImpressionUrl(this.appContext, tp)
                        : ((tracking.getEvent() == TrackingEventType.EVENT_CLICK)
                            ? v.getClickUrl(this.appContext, tp)
                            : v.getEventUrl(this.appContext, tracking, tp, adObject));
                break;
            }
        }

        return result;
    }

    /**
     * Sends the event of an ad to its place handler and to the matching third party trackers.
     */
    private void dispatchEvent(AdObject adObject, View adView, TrackingEvent event) {
        Logger.debug(TAG, "Send track event : " + event + " (" + adObject + ")");

        // A missing handler skips the place notification and makes every retry callback null, so
        // no URLs are stored for resending.
        PlaceHandler handler = CentralManager.getInstance().getPlaceHandler(adObject.getPlaceId());
        if (handler != null) {
            handler.sendTrackingEvent(adObject.getPlaceId(), adObject.getPlaceName(), adObject, event, new PlaceHandler.TrackingCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(String message) {
                }
            });
        }

        boolean testMode = SDKController.getInstance().isTestMode(adObject.getPlaceId());
        // Every kind other than impression and click uses the ad's event trackers and sendEvent.
        // Unlike resolveUrl, each tracker here is sent by every vendor tracker that accepts it.
        if (event.getEvent() != TrackingEventType.EVENT_IMPRESSION && event.getEvent() != TrackingEventType.EVENT_CLICK) {
            for (Tracker tracker : adObject.getEventTrackers()) {
                TrackerBase.ResultCallback callback = createRetryCallback(handler, testMode, tracker);
                for (TrackerBase v : this.trackers.values()) {
                    if (v.accepts(tracker)) {
                        v.sendEvent(this.appContext, event, tracker, adView, adObject, callback);
                    }
                }
            }
        } else if (event.getEvent() == TrackingEventType.EVENT_IMPRESSION) {
            for (Tracker tracker : adObject.getImpressionTrackers()) {
                TrackerBase.ResultCallback callback = createRetryCallback(handler, testMode, tracker);
                for (TrackerBase v : this.trackers.values()) {
                    if (v.accepts(tracker)) {
                        v.sendImpression(this.appContext, tracker, callback);
                    }
                }
            }
        } else {
            for (Tracker tracker : adObject.getClickTrackers()) {
                TrackerBase.ResultCallback callback = createRetryCallback(handler, testMode, tracker);
                for (TrackerBase v : this.trackers.values()) {
                    if (v.accepts(tracker)) {
                        v.sendClick(this.appContext, tracker, callback);
                    }
                }
            }
        }
    }

    /**
     * Creates a callback that stores a url for resending, or null if the place handler does not want retries.
     */
    private TrackerBase.ResultCallback createRetryCallback(PlaceHandler handler, final boolean testMode, final Tracker tracker) {
        // The context is captured now so the callback can still open a store after shutdown has
        // cleared appContext.
        final Context context = this.appContext;
        return handler != null && handler.isRetryEnabled() ? new TrackerBase.ResultCallback() {
            @Override
            public void onResult(String url) {
                // The stored url is resent by RetryService. wakeUp ends its wait when the store
                // was empty before. After shutdown the url is stored for the next init's service.
                ThirdPartyTrackingItem item = new ThirdPartyTrackingItem(testMode, tracker.getParty(), tracker.getType(), url);
                ThirdPartyTrackingDao store = TrackingManager.this.logStore;
                RetryService retry = TrackingManager.this.retryService;
                (store != null ? store : new ThirdPartyTrackingDao(context)).insert(item);
                if (retry != null) retry.wakeUp();
            }
        } : null;
    }

    /**
     * A Vendor enum for third party tracking
     */
    enum Vendor {
        MIAOZHEN,
        COMSCORE,
        DCM,
        NIELSEN
    }

    /**
     * Event Service, will handle event send after user behaviors
     */
    private class EventService extends StoppableThread {

        /**
         * push parameter paired by (AdObject, View, TrackingEvent)
         */
        public void enqueue(AdObject adObject, View adView, TrackingEvent event) {
            // The nested Pair packs the ad, view and event into one queue element.
            eventQueue.offer(new Pair<>(adObject, new Pair<>(adView, event)));
            // wake up this worker thread to proceed the event
            wakeUp();
        }

        @Override
        public void run() {
            Pair<AdObject, Pair<View, TrackingEvent>> queueItem;

            while(!isStopRequested()) {
                queueItem = null;
                try {
                    // The peek outside the lock avoids locking when the queue is empty; the second
                    // peek inside the lock confirms an element is still there before polling.
                    if (eventQueue.peek() != null) {
                        synchronized (eventQueue) {
                            if (eventQueue.peek() != null) queueItem = eventQueue.poll();
                        }
                    }

                    // With nothing taken, waits on this thread object until woken. An interrupt
                    // just returns to the stop check.
                    if (queueItem == null) {
                        synchronized (this) {
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    continue;
                }

                if (queueItem != null) {
                    try{
                        // Exceptions from one event are logged, so they do not end the thread.
                        dispatchEvent(queueItem.first, queueItem.second.first, queueItem.second.second);
                    } catch (Exception ex) {
                        Logger.error(TAG, "TrackingService: error = " + Utils.getStackTrace(ex));
                    }
                }
            }
            // the final queue processsed will be cleared
            eventQueue.clear();
        }

        /**
         * member variable: eventQueue
         */
        private final ConcurrentLinkedQueue<Pair<AdObject, Pair<View, TrackingEvent>>> eventQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Handle re-send failed tracking events
     */
    private class RetryService extends StoppableThread {
        public RetryService(ThirdPartyTrackingDao logStore) {
            this.logStore = logStore;
        }

        @Override
        public void run() {
            boolean hadError;
            int jobSleep;
            int pendingCount;
            // Each round waits or sleeps first, then resends up to one batch.
            while(!isStopRequested()) {
                hadError        = false;
                jobSleep        = 0;
                pendingCount    = 0;

                try{
                    // check how many logs are saved
                    pendingCount    = getPendingCount();
                    // The delay in seconds is chosen by RetryPolicy from the current failure
                    // streak and converted to milliseconds below.
                    jobSleep        = this.retryPolicy.getDelaySeconds(this.consecutiveFailures);

                    // if there is nothing to be resend, then wait until woken up
                    if (pendingCount == 0) {
                        synchronized (this) {
                            // Waits until a retry callback stores a URL and wakes this thread.
                            this.wait();
                        }
                    } else {
                        // This sleep precedes every batch, even after a successful one.
                        Thread.sleep(jobSleep * 1000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt skips the batch and re-checks the stop flag.
                    continue;
                } catch (Exception ex) {
                    hadError = true;
                    Logger.error(TAG, "ThirdPartyRetryService: error = " + Utils.getStackTrace(ex));
                }

                try {
                    // if saved logs exist, then continue consuming. Each sleep period is based on $consecutiveFailures
                    if (pendingCount > 0) resendBatch(5);
                } catch (Exception ex) {
                    hadError = true;
                    Logger.error(TAG, "ThirdPartyRetryService: error = " + Utils.getStackTrace(ex));
                }

                // if Exception happens during the proceeds, make it sleep a bit and throttle down the behaviors
                if (hadError) {
                    try {
                        // A fixed 3 s pause after any error, on top of the policy delay.
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * A missing or closed store counts as nothing pending, which sends the loop into its wait.
         */
        private int getPendingCount() {
            return (this.logStore == null || !this.logStore.isOpen()) ? 0 : this.logStore.count();
        }

        private void resendBatch(int count) {
            List<ThirdPartyTrackingItem> logs;
            // Returns without sending for a missing, closed or empty store, or a negative count.
            if (this.logStore == null || !this.logStore.isOpen() || this.logStore.count() == 0 || count < 0) return;

            boolean succeed;
            // avoid having too many logs in memory
            count = Math.min(MAX_RESEND_BATCH, count);

            // Called with 5, min(10, 5) leaves at most five rows per round.
            logs    = this.logStore.queryLimit(count);
            succeed = sendBatch(logs);

            // A failed batch lengthens the next policy delay by raising the streak; a successful
            // one resets it to 0.
            if (!succeed) {
                this.consecutiveFailures++;
            } else {
                this.consecutiveFailures = 0;
            }
        }

        /**
         * Starts an HTTP send for every non-null item. A row is deleted whenever a response
         * arrives, whatever its status, and a send failure increments failedSends from the
         * callback. A null or empty batch returns true.
         */
        private boolean sendBatch(final List<ThirdPartyTrackingItem> batch) {
            boolean result = true;

            if (batch != null && batch.size() != 0) {
                // The failure count is reset for each batch.
                this.failedSends = 0;

                // send-out callback
                int len = batch.size();
                for (int i=0;i<len;i++) {
                    final ThirdPartyTrackingItem item = batch.get(i);
                    if (item == null) continue;

                    Logger.debug(TAG, "Resend log cache: " + item);

                    String actualUrl = item.getUrl();
                    HttpClient.send(appContext, actualUrl, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            failedSends++;
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Deletes by id from this service's own store.
                            logStore.deleteById(item.getId());
                        }
                    });
                }

                result = this.failedSends == 0;
            }

            return result;
        }

        /**
         * Maps the failure streak to the sleep in seconds before each batch.
         */
        private final RetryPolicy retryPolicy = new RetryPolicy();
        private ThirdPartyTrackingDao logStore;
        /**
         * Counts batches in a row that did not succeed.
         */
        private int consecutiveFailures;
        private int failedSends;

        /**
         * Caps how many rows one batch loads into memory.
         */
        private static final int MAX_RESEND_BATCH = 10;
        private final int RETRY_DELAY_MS = 3000;
    }

    private static final String TAG = "TrackingManager";

    /**
     * volatile so the unlocked check in getInstance sees a fully built instance.
     */
    private static volatile TrackingManager instance;

    private Context appContext;
    /**
     * Built in init and read by the event thread and by resolveUrl.
     */
    private HashMap<Vendor, TrackerBase> trackers;

    private EventService eventService;
    private RetryService retryService;
    /**
     * Shared by the retry callbacks and RetryService; null after shutdown, when callbacks open
     * their own store.
     */
    private ThirdPartyTrackingDao logStore;
}
