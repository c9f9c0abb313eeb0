/*
 * Checks ImpressionManager's visibility checks. Ads registered with on-screen views send a view
 * event and then one impression to their place's track URL. Views that cannot render are dropped,
 * hidden views restart their view time, and auto-play ads start and stop a VideoPlayer as their
 * visibility changes. The checks run as posted work, so waitFor drains the main looper between
 * polls, and shownView lays a view out under the activity's root before it is observed.
 */
package com.core.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.core.adnsdk.host.LocalServer;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpressionTest {
    private LocalServer server;
    private Activity activity;
    private FrameLayout root;

    @Before
    public void start() throws Exception {
        server = LocalServer.start();
        activity = Robolectric.setupActivity(Activity.class);
        SDKController.getInstance(activity);
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    private AdObject ad(String place, String payload) throws Exception {
        // Stores the track URL for the place first, so each ad's tracking arrives at
        // /track/<place> on the local server.
        SDKController.getInstance().getConfigCache().putResult(place, new JSONObject().put("track_url", server.url("/track/" + place)));
        return new AdObject(place, place, new ApplauseAdInfoObject("ad", place, AdFormat.CARD, new JSONObject(payload), null));
    }

    private FrameLayout shownView(int width, int height) {
        FrameLayout view = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        // Idling runs the pending layout pass, so the view already has its size when it is
        // observed.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Polls every 20 ms until the condition holds or the deadline passes, then returns one final
     * check so that a late success still counts.
     */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static VideoPlayer recordingPlayer(final List<String> calls) {
        return (VideoPlayer) Proxy.newProxyInstance(VideoPlayer.class.getClassLoader(), new Class<?>[]{VideoPlayer.class},
                (proxy, method, args) -> {
                    // Records each call as the method name followed by its first argument. For
                    // example, startPlayback(false) is recorded as startPlaybackfalse.
                    calls.add(method.getName() + (args == null ? "" : args[0]));
                    // Returns false for boolean methods, 0 for int methods and null otherwise.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null;
                });
    }

    @Test
    public void visibleViewFiresItsImpressionOnceAfterTheViewEvent() throws Exception {
        AdObject ad = ad("imp", "{'ids':{},'text':{},'action':{}}");

        // The empty list registers no views besides the ad view itself.
        CentralManager.getInstance().registerAdViews(ad, shownView(200, 200), Collections.<View>emptyList());

        assertTrue(waitFor(ad::isImpressed, 5000));
        // The view event is the first request to the place's track URL, and the impression is the
        // second.
        assertEquals("view", new JSONObject(server.await("/track/imp", 1, 5000).body).getString("name"));
        assertEquals("impression", new JSONObject(server.await("/track/imp", 2, 5000).body).getString("name"));
        // Waits 600 ms for a repeated impression that must not come.
        Thread.sleep(600);
        assertNull(server.await("/track/imp", 3, 1));
    }

    @Test
    public void notVisibleHiddenAndAutoPlayRules() throws Exception {
        // a view that cannot render is reported after ten checks and no longer observed
        AdObject unseen = ad("unseen", "{'ids':{},'text':{},'action':{}}");
        // A 0x0 view, observed with no video player.
        ImpressionManager.getInstance().addObserved(unseen, shownView(0, 0), null);
        assertTrue(ImpressionManager.getInstance().isObserved(unseen));
        assertTrue(waitFor(() -> !ImpressionManager.getInstance().isObserved(unseen), 5000));
        assertFalse(unseen.isImpressed());

        // a hidden view restarts its view time
        AdObject hidden = ad("hidden", "{'ids':{},'text':{},'action':{}}");
        FrameLayout hiddenView = shownView(200, 200);
        ImpressionManager.getInstance().addObserved(hidden, hiddenView, null);
        // The view time grows while the view stays visible.
        assertTrue(waitFor(() -> hidden.getViewTime() > 0, 3000));
        hiddenView.setVisibility(View.INVISIBLE);
        assertTrue(waitFor(() -> hidden.getViewTime() == 0, 3000));
        assertFalse(hidden.isImpressed());
        ImpressionManager.getInstance().removeObserved(hidden);

        // an auto-play ad plays while visible and stops when hidden or no longer observed
        AdObject auto = ad("auto", "{'ids':{},'text':{},'action':{},'resources':[{'resourceName':'video','resourceUrl':'http://v/1.mp4'}]}");
        List<String> calls = new CopyOnWriteArrayList<>();
        FrameLayout autoView = shownView(200, 200);
        ImpressionManager.getInstance().addObserved(auto, autoView, recordingPlayer(calls));
        // The video resource is what marks this ad for auto-play, so the manager starts playback
        // while the view is visible.
        assertTrue(waitFor(() -> calls.contains("startPlaybackfalse"), 3000));
        autoView.setVisibility(View.GONE);
        assertTrue(waitFor(() -> calls.contains("stopPlayback"), 3000));
        // Stops the manager's checks and waits, so no check is still running when the list is
        // cleared; the one call left is the stop that removeObserved makes.
        ImpressionManager.getInstance().stop();
        Thread.sleep(300);
        calls.clear();
        ImpressionManager.getInstance().removeObserved(auto);
        assertEquals(Collections.singletonList("stopPlayback"), calls);
    }
}
