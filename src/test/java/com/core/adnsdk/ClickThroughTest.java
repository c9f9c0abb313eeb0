/*
 * Checks what happens when an ad is triggered. A video action opens the browser through
 * TriggerManager and tracks one click, the in-app mode shows the URL in a TriggerWebViewFragment,
 * and TriggerVideoFragment plays the video resource and cleans up when removed. Every ad comes
 * from ad(), which first stores a track_url for its place in the SDK's ConfigCache, so tracking
 * requests reach the local server at /track/<place>. start sets up the SDK singleton, which later
 * getInstance() calls rely on.
 */
package com.core.adnsdk;

import static com.core.adnsdk.ViewHelpers.find;
import static com.core.adnsdk.ViewHelpers.mediaPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.core.adnsdk.host.LocalServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ClickThroughTest {
    private LocalServer server;
    /**
     * Counts finish-listener calls; JUnit makes a new instance per test, so the count starts at
     * zero each time.
     */
    private final AtomicInteger finished = new AtomicInteger();

    @Before
    public void start() throws Exception {
        server = LocalServer.start();
        SDKController.getInstance(RuntimeEnvironment.getApplication());
    }

    private AdObject ad(String place, String actionType, String resources) throws Exception {
        SDKController.getInstance().getConfigCache().putResult(place, new JSONObject().put("track_url", server.url("/track/" + place)));
        return new AdObject(place, place, new ApplauseAdInfoObject("ad", place, AdFormat.CARD, new JSONObject(
                "{'ids':{},'text':{},'action':{'actionType':'" + actionType + "','destinationUrl':'http://landing/" + place + "'},"
                        + "'resources':[" + resources + "]}"), null));
    }

    @Test
    public void videoActionOpensTheBrowserAndActivatesTheAdOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdObject ad = ad("click", "video", "");
        TriggerManager triggers = new TriggerManager(app);

        // Both triggers succeed and both open the browser; the activation, and with it the click
        // tracking, happens only once.
        assertTrue(triggers.trigger(ad));
        assertTrue(triggers.trigger(ad));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://landing/click", intent.getDataString());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, and this
        // trigger uses the application.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("http://landing/click", shadowOf(app).getNextStartedActivity().getDataString());
        // The tracking body names the event; the wait is up to 5000 ms because the request is sent
        // asynchronously.
        assertEquals("click", new JSONObject(server.await("/track/click", 1, 5000).body).getString("name"));
        // Gives an unwanted second tracking request 300 ms to arrive before checking that there is
        // none.
        Thread.sleep(300);
        assertNull("click tracked once", server.await("/track/click", 2, 1));

        // other action types do nothing; in-app needs an activity
        assertFalse(new TriggerManager(app).trigger(ad("other", "url", ""), false));
        // The second argument asks for in-app display, which fails when the context is the
        // application rather than an activity.
        assertFalse(new TriggerManager(app).trigger(ad("inapp", "video", ""), true));
        // Neither failed trigger started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void inAppTriggerLoadsTheUrlInAWebViewAndBackWithoutHistoryFinishes() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TriggerManager triggers = new TriggerManager(activity);
        triggers.setFinishListener(finished::incrementAndGet);

        assertTrue(triggers.trigger(ad("web", "video", ""), true));
        // The fragment transaction is posted to the main looper and runs only when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment fragment = activity.getFragmentManager().findFragmentByTag("TriggerManager");
        assertTrue(fragment instanceof TriggerWebViewFragment);
        WebView webView = find(fragment.getView(), WebView.class);
        assertEquals("http://landing/web", shadowOf(webView).getLastLoadedUrl());
        // the key listener the fragment set, as the view system calls it for Back
        Method listenerInfo = View.class.getDeclaredMethod("getListenerInfo");
        listenerInfo.setAccessible(true);
        Object info = listenerInfo.invoke(webView);
        Field keyListener = info.getClass().getDeclaredField("mOnKeyListener");
        keyListener.setAccessible(true);
        View.OnKeyListener back = (View.OnKeyListener) keyListener.get(info);
        // With no history to go back to, the listener returns false and calls the finish listener
        // once.
        assertFalse(back.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, finished.get());
    }

    @Test
    public void videoFragmentShowsSpinnerThenPlaysTheVideoLoopingAndReleasesOnDestroy() throws Exception {
        server.serveFile("/img/cover.png", new byte[]{1});
        String videoUrl = server.url("/video.mp4");
        // Robolectric's media player prepares only data sources with registered media info; this
        // one is 10000 ms long and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AdObject ad = ad("full", "video", "{'resourceName':'video','resourceUrl':'" + videoUrl + "'},"
                + "{'resourceName':'image','resourceUrl':'" + server.url("/img/cover.png") + "'}");
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The fragment's arguments carry the ad's id; the test keeps it to check, at the end, that
        // the CentralManager no longer holds the ad.
        TriggerVideoFragment fragment = TriggerVideoFragment.newInstance(ad);
        int id = fragment.getArguments().getInt("ad_object_id");

        // commitNow runs the transaction at once, so the fragment's view exists on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View layout = fragment.getView();
        AdVideoView player = find(layout, AdVideoView.class);
        assertEquals(View.VISIBLE, find(layout, ProgressBar.class).getVisibility());
        assertEquals(View.GONE, player.getVisibility());

        // Polls up to 500 rounds of 10 ms until the player reports ready.
        for (int i = 0; i < 500 && !player.isReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(View.GONE, find(layout, ProgressBar.class).getVisibility());
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(player.isReady());
        // ViewHelpers.mediaPlayer reaches the MediaPlayer inside the AdVideoView.
        assertTrue(mediaPlayer(player).isLooping());
        assertTrue(layout.hasOnClickListeners());

        // the view is made again while the fragment stays, and finds the ad again
        activity.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        player = find(fragment.getView(), AdVideoView.class);
        assertNotNull(player);
        // Set only after the reattach, so the count checked below can come only from the removal.
        fragment.setFinishListener(finished::incrementAndGet);

        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The player may be released a little after the removal, so this polls up to 100 rounds of
        // 10 ms.
        for (int i = 0; i < 100 && mediaPlayer(player) != null; i++) Thread.sleep(10);
        assertNull(mediaPlayer(player));
        assertNull(CentralManager.getInstance().getAdObject(id));
        assertEquals(1, finished.get());
    }
}
