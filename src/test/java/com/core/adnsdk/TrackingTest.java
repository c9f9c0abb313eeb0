/*
 * Drives tracking end to end against local HTTP servers. LocalServer, started before each test,
 * receives the SDK's own event posts on /track/<place> and the third-party pings. MockWebServer
 * instances stand in for endpoints that fail, stall or keep connections open. start fixes the
 * Android id and creates the SDKController, whose config cache, device info and TrackingManager
 * the tests use. The ad helper caches a config per place that points track_url at LocalServer and
 * sets retry. It then builds an AdObject whose payload carries the given third-party trackings.
 */
package com.core.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.core.adnsdk.host.LocalServer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void start() throws Exception {
        server = LocalServer.start();
        // The Android id is put in place before the SDK is created. The miaozhen ping later checks
        // it raw in m1a and hashed in m1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-42");
        SDKController.getInstance(app);
    }

    private AdObject ad(String place, boolean retry, JSONArray trackings) throws Exception {
        // The cached config for the place supplies track_url, where the ad's own events are
        // posted, and retry. retry is true in the tests that expect a failed third-party send to
        // be stored.
        SDKController.getInstance().getConfigCache().putResult(place,
                new JSONObject().put("track_url", server.url("/track/" + place)).put("retry", retry));
        // A minimal payload: empty ids, text and action objects plus the thirdPartyTrackings
        // array. The ad id is ad-1, and the place name is the place id with -name appended, e.g.
        // p1-name.
        JSONObject payload = new JSONObject("{'ids':{},'text':{},'action':{}}").put("thirdPartyTrackings", trackings);
        return new AdObject(place, place + "-name", new ApplauseAdInfoObject("ad-1", place, AdFormat.CARD, payload, null));
    }

    private static JSONObject tracking(String party, String event, String url) throws Exception {
        return new JSONObject().put("party", party).put("triggerEvent", event).put("url", url);
    }

    /**
     * Reads one query parameter from a received path such as /dcm?ts=...&tz=....
     */
    private static String param(String path, String key) {
        return UrlParser.getQueryParams(path).get(key);
    }

    @Test
    public void impressionReachesPlaceDcmMiaoZhenAndNielsenAndVideoEventsReachComScore() throws Exception {
        AdObject ad = ad("p1", false, new JSONArray()
                .put(tracking("dcm", "impression", server.url("/dcm?ts=[timestamp]&tz=[timezone]")))
                .put(tracking("miaozhen", "impression", server.url("/mz?mo=1&m1=a&m1a=b&nn=c&other=keep")))
                .put(tracking("nielsen", "impression", server.url("/nielsen?n=1")))
                .put(tracking("comscore", "viewability", server.url("/cs?p=[placement_id]&e=[event_name]"))));

        // The impression is fired twice; the end of the test checks that only one impression event
        // was posted.
        ad.fireImpression();
        ad.fireImpression();

        // await(path, n, timeout) returns the n-th request to that path, or null if it does not
        // arrive within the timeout. The first /track/p1 post is the impression, with code 1, the
        // place name and the ad id.
        JSONObject event = new JSONObject(server.await("/track/p1", 1, 10000).body);
        assertEquals("impression", event.getString("name"));
        assertEquals(1, event.getInt("code"));
        assertEquals("p1-name", event.getString("place"));
        assertEquals("ad-1", event.getString("ad"));
        String dcm = server.await("/dcm", 1, 10000).path;
        // [timestamp] was replaced by a positive number, and [timezone] by the device's
        // getTimeZoneLong value.
        assertTrue(Long.parseLong(param(dcm, "ts")) > 0);
        assertEquals(String.valueOf(SDKController.getInstance().getDeviceInfo().getTimeZoneLong()), param(dcm, "tz"));
        String mz = server.await("/mz", 1, 10000).path;
        // For the miaozhen ping, mo=1 becomes 0, m1a holds the raw Android id, m1 holds its
        // Utils.hash and nn holds the user id. An unknown key such as other is kept, and m2 is not
        // added.
        assertEquals("0", param(mz, "mo"));
        assertEquals("android-42", param(mz, "m1a"));
        assertEquals(Utils.hash("android-42"), param(mz, "m1"));
        assertEquals(SDKController.getInstance().getUserId(), param(mz, "nn"));
        assertEquals("keep", param(mz, "other"));
        assertFalse(mz.contains("m2="));
        assertNotNull(server.await("/nielsen", 1, 10000));

        // A 0% watch event goes to the comscore tracker, which fills [placement_id] with the place
        // name and [event_name] with start. The same event also reaches the place's track url as
        // video_percentage:0.
        TrackingManager.getInstance().track(ad, null, new TrackingEvent(TrackingEventType.EVENT_WATCH_0));
        assertEquals("/cs?p=p1-name&e=start", server.await("/cs", 1, 10000).path);
        assertEquals("video_percentage:0", new JSONObject(server.await("/track/p1", 2, 10000).body).getString("name"));
        // Waits 300 ms so that a late duplicate impression would have arrived. A third /track/p1
        // request must still be missing after that.
        Thread.sleep(300);
        assertNull("impression tracked once", server.await("/track/p1", 3, 1));
    }

    @Test
    public void eventsOfThePlayerRegisteredWithTheAdViewsAreTracked() throws Exception {
        AdObject ad = ad("p4", false, new JSONArray());
        AdVideoView player = new AdVideoView(app);
        // The player is passed in the list of ad views. After registration, its mute and unmute
        // are posted as events of this ad.
        CentralManager.getInstance().registerAdViews(ad, new FrameLayout(app), Collections.<View>singletonList(player));

        player.mute();
        player.unmute();

        server.await("/track/p4", 2, 10000);
        // The names are collected into a set because the two posts may arrive in either order.
        java.util.Set<String> names = new java.util.HashSet<>();
        for (LocalServer.Request request : server.received()) {
            if (request.path.equals("/track/p4")) names.add(new JSONObject(request.body).getString("name"));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("mute", "unmute")), names);
        CentralManager.getInstance().unregisterAd(ad);
    }

    @Test
    public void failedSendIsStoredAndResentAfterGrowingPausesUntilTheServerAnswers() throws Exception {
        // attempts are told apart from OkHttp's own quick reconnects by a gap of over 300 ms
        final List<Long> attempts = new ArrayList<>();
        MockWebServer flaky = new MockWebServer();
        flaky.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (attempts) {
                    long now = System.nanoTime();
                    // A request counts as a new attempt only if more than 300 ms have passed since
                    // the last counted one. For example, requests at 0, 50 and 900 ms count as two
                    // attempts.
                    if (attempts.isEmpty() || now - attempts.get(attempts.size() - 1) > 300_000_000L) attempts.add(now);
                    // The first two attempts are cut off after the request is read, so they fail.
                    // From the third attempt on, a normal response is returned.
                    return attempts.size() < 3 ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) : new MockResponse();
                }
            }
        });
        flaky.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            String url = flaky.url("/dcm?retry=1").toString();
            AdObject ad = ad("p2", true, new JSONArray().put(tracking("dcm", "click", url)));
            ThirdPartyTrackingDao store = new ThirdPartyTrackingDao(app);

            // activate sends the click tracker. Since retry is on, its failed send is written to
            // the ThirdPartyTrackingDao store.
            ad.activate();
            // Polls for up to 5 s (500 × 10 ms) until the stored row appears.
            for (int i = 0; i < 500 && store.count() == 0; i++) Thread.sleep(10);
            assertEquals(1, store.count());
            assertEquals(url, store.querySingle().getUrl());
            assertEquals("dcm", store.querySingle().getParty());

            // the live send and the first resend fail; the second resend gets a response
            for (int i = 0; i < 1000 && store.count() > 0; i++) Thread.sleep(10);
            // The row is gone only after the resend that got an answer.
            assertEquals(0, store.count());
            synchronized (attempts) {
                assertEquals(3, attempts.size());
                // The pause before the second resend must be more than twice the first. For
                // example, pauses of 1 s and then 3 s give a ratio of 3.
                double firstPause = attempts.get(1) - attempts.get(0), secondPause = attempts.get(2) - attempts.get(1);
                assertTrue("pause grows after a failed resend: " + secondPause / firstPause, secondPause / firstPause > 2);
            }
        } finally {
            flaky.shutdown();
        }
    }

    @Test
    public void aSendFailingAfterShutdownIsStillStored() throws Exception {
        final CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        MockWebServer slow = new MockWebServer();
        slow.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Signals that the request reached the server, then holds the response for up to 5
                // s until release. This lets shutdown happen while the send is still in flight.
                arrived.countDown();
                release.await(5, TimeUnit.SECONDS);
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
        });
        slow.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            String url = slow.url("/dcm?late=1").toString();
            ad("p5", true, new JSONArray().put(tracking("dcm", "click", url))).activate();
            assertTrue(arrived.await(5, TimeUnit.SECONDS));
            // The manager shuts down while the request is pending. The response is released only
            // afterwards, so the send fails after shutdown.
            TrackingManager.getInstance().shutdown();
            release.countDown();

            ThirdPartyTrackingDao store = new ThirdPartyTrackingDao(app);
            for (int i = 0; i < 500 && store.count() == 0; i++) Thread.sleep(10);
            // Even though the manager is shut down, the failed send still ends up in the store.
            assertEquals(url, store.querySingle().getUrl());
        } finally {
            slow.shutdown();
            // Re-initializes the shared manager so that later tests in the same process find it
            // running again.
            TrackingManager.getInstance().init(app);
        }
    }

    @Test
    public void dcmPingsHandTheirConnectionBackForTheNextPing() throws Exception {
        MockWebServer dcmServer = new MockWebServer();
        // Three responses are queued, one per ping. MockWebServer numbers requests per connection,
        // so sequence numbers 0, 1 and 2 mean all three pings used the first connection.
        for (int i = 0; i < 3; i++) dcmServer.enqueue(new MockResponse().setBody("ok"));
        dcmServer.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            DcmTracker dcm = (DcmTracker) TrackingManager.getInstance().getTracker(TrackingManager.Vendor.DCM);
            Tracker tracker = new Tracker("dcm", "impression", dcmServer.url("/dcm").toString());
            dcm.sendImpression(app, tracker, null);
            assertEquals(0, dcmServer.takeRequest(5, TimeUnit.SECONDS).getSequenceNumber());
            // The pause lets the previous send finish before the next ping starts.
            Thread.sleep(300);
            dcm.sendClick(app, tracker, null);
            assertEquals("same connection", 1, dcmServer.takeRequest(5, TimeUnit.SECONDS).getSequenceNumber());
            Thread.sleep(300);
            dcm.sendImpression(app, tracker, null);
            assertEquals("same connection", 2, dcmServer.takeRequest(5, TimeUnit.SECONDS).getSequenceNumber());
        } finally {
            dcmServer.shutdown();
        }
    }

    @Test
    public void resolveUrlAcceptsAndRewriteRules() throws Exception {
        TrackingManager manager = TrackingManager.getInstance();
        AdObject ad = ad("p3", false, new JSONArray());
        TrackingEvent impression = new TrackingEvent(TrackingEventType.EVENT_IMPRESSION);

        // the tracker's own url when none accepts; the accepting tracker's url otherwise
        assertEquals("http://plain/[timestamp]", manager.resolveUrl(impression, ad, new Tracker("other", "impression", "http://plain/[timestamp]")));
        // The dcm tracker's url comes back with every bracketed placeholder filled.
        assertFalse(manager.resolveUrl(impression, ad, new Tracker("dcm", "impression", "http://d/[timestamp]")).contains("["));
        // MiaoZhen rewrites only keys present
        assertEquals("http://mz/a?x=1&mo=0", manager.resolveUrl(new TrackingEvent(TrackingEventType.EVENT_CLICK), ad,
                new Tracker("MiaoZhen", "click", "http://mz/a?x=1&mo=5")));

        // a party name decides; without one the url does
        DcmTracker dcm = (DcmTracker) manager.getTracker(TrackingManager.Vendor.DCM);
        // The url check ignores case, so DCM in the host matches.
        assertTrue(dcm.accepts(new Tracker("", "impression", "http://ad.DCM.example/i")));
        assertFalse(dcm.accepts(new Tracker("nielsen", "impression", "http://dcm/i")));
        // Party names are also matched regardless of case.
        assertTrue(manager.getTracker(TrackingManager.Vendor.NIELSEN).accepts(new Tracker("Nielsen", "impression", "http://x")));

        // comScore maps video events and appends the ad's uuid; other events give no url
        Tracker cs = new Tracker("comscore", "viewability", "http://cs/?e=[event_name]");
        // For example, EVENT_WATCH_25 fills [event_name] with firstQuartile and
        // EVENT_LEAVE_FULLSCREEN fills it with exitfullscreen.
        assertEquals("http://cs/?e=firstQuartile&uuid=" + ad.getUUID(), manager.resolveUrl(new TrackingEvent(TrackingEventType.EVENT_WATCH_25), ad, cs));
        assertEquals("http://cs/?e=exitfullscreen&uuid=" + ad.getUUID(), manager.resolveUrl(new TrackingEvent(TrackingEventType.EVENT_LEAVE_FULLSCREEN), ad, cs));
        // EVENT_VIEW has no comScore name, so resolveUrl returns null.
        assertNull(manager.resolveUrl(new TrackingEvent(TrackingEventType.EVENT_VIEW), ad, cs));
    }
}
