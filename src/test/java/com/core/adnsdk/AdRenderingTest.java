/*
 * Checks, under Robolectric, how an AdViewController renders ads into a FrameLayout. Each test
 * builds a controller whose callback collects ready ads, loads ads whose images come from a
 * LocalServer, and polls the main looper until the expected number of callbacks arrive. The first
 * test follows one controller through a load, a click and a second, campaign-style ad. The second
 * test covers release, repeated loads, and swapping the renderer or the container. The setup must
 * run first, because ad() needs the server URL and the controller needs the activity's container.
 */
package com.core.adnsdk;

import static com.core.adnsdk.ViewHelpers.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.core.adnsdk.host.LocalServer;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRenderingTest {
    private LocalServer server;
    private Activity activity;
    private byte[] pngBytes;
    private FrameLayout container;
    /**
     * Holds every ad the controller reports ready. JUnit builds a fresh instance for each test, so
     * each test starts with no callbacks counted.
     */
    private final List<AdObject> ready = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        server = LocalServer.start();
        activity = Robolectric.setupActivity(Activity.class);
        // Initializes the SDK singleton with the activity; the campaign part of the first test
        // later calls getInstance() with no context and relies on this.
        SDKController.getInstance(activity);
        container = new FrameLayout(activity);
        activity.setContentView(container);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is enough to give the image view a real bitmap; it is served at the path that
        // the ad's image resource points to.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        pngBytes = png.toByteArray();
        server.serveFile("/img/ad.png", pngBytes);
    }

    private AdObject ad() throws Exception {
        // The action is a video action with a landing URL, and the one image resource points at
        // the local server, so loading this ad fetches /img/ad.png once.
        return new AdObject("place-r", "place-r", new ApplauseAdInfoObject("ad", "Ad title", AdFormat.CARD, new JSONObject(
                "{'ids':{},'text':{},'action':{'actionType':'video','destinationUrl':'http://landing/page'},"
                        + "'resources':[{'resourceName':'image','resourceUrl':'" + server.url("/img/ad.png") + "'}]}"), null));
    }

    private AdViewController controller() {
        // Creating the controller already inflates the ad view into the container, before any
        // load, which the first test checks.
        AdViewController controller = new AdViewController(activity, new AdBaseSpec(300, 250), new NativeAdRenderer(), container, true);
        controller.setCallback(ready::add);
        return controller;
    }

    private void waitForReady(int count, int ms) throws InterruptedException {
        // Polls at most ms/10 rounds of 10 ms, e.g. 5000 ms gives 500 rounds, and stops early once
        // count callbacks have arrived. Idling runs work posted to the main looper, which
        // Robolectric holds until the test idles it. On timeout it returns silently, so callers
        // assert the count themselves.
        for (int i = 0; i < ms / 10 && ready.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void loadsImagesRendersTheAdRegistersItAndCallsBack() throws Exception {
        AdViewController controller = controller();
        assertEquals(1, container.getChildCount());
        View adView = container.getChildAt(0);
        // The view's tag holds its BaseViewHolder, which is how the test reaches the clickable
        // layout.
        BaseViewHolder holder = (BaseViewHolder) adView.getTag();
        assertNotNull(holder.layoutView);
        AdObject ad = ad();

        controller.loadAdResources(ad);
        // The spinner shows as soon as a load starts, before the image has been downloaded.
        assertEquals(View.VISIBLE, find(adView, ProgressBar.class).getVisibility());
        waitForReady(1, 5000);

        assertEquals(1, ready.size());
        assertSame(ad, ready.get(0));
        // The second argument of await counts requests to the path. The download finished before
        // the callback, so a 1 ms wait is enough.
        assertEquals("GET", server.await("/img/ad.png", 1, 1).method);
        assertEquals(View.GONE, find(adView, ProgressBar.class).getVisibility());
        assertEquals("Ad title", find(adView, TextView.class).getText().toString());
        assertNotNull(((BitmapDrawable) find(adView, ImageView.class).getDrawable()).getBitmap());
        // Rendering the ad also registers it with the ImpressionManager.
        assertTrue(ImpressionManager.getInstance().isObserved(ad));

        // Clicking the layout runs the video action: it opens the destination URL with ACTION_VIEW
        // and marks the ad activated.
        holder.layoutView.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://landing/page", browser.getDataString());
        assertTrue(ad.isActivated());

        // a campaign ad without a cover shows its own image; its icon is downloaded beside it
        server.serveFile("/img/icon.png", pngBytes);
        // The file_url template resolves the image and icon names. For example, {id} filled with
        // ad.png gives /img/ad.png, so the image path is requested a second time.
        SDKController.getInstance().getConfigCache().putResult("place-r", new JSONObject().put("file_url", server.url("/img/{id}")));
        AdInfoObject info = new AdInfoObject("place-r", "unit", AdFormat.CARD, new JSONObject(
                "{'id':'ad-2','cmp':{'url':'http://click'},'grp':{},'title':'Image ad','image':{'url':'ad.png'},'icon':{'url':'icon.png'}}"),
                SDKController.getInstance().getConfigCache());
        // The same controller renders the second ad into the same view.
        controller.loadAdResources(new AdObject("place-r", "place-r", info));
        waitForReady(2, 5000);

        assertEquals(2, ready.size());
        // The second request for ad.png comes from this ad's own image, because it has no cover.
        assertEquals("GET", server.await("/img/ad.png", 2, 1).method);
        assertEquals("GET", server.await("/img/icon.png", 1, 1).method);
        assertEquals("Image ad", find(adView, TextView.class).getText().toString());
        assertNotNull(((BitmapDrawable) find(adView, ImageView.class).getDrawable()).getBitmap());
    }

    @Test
    public void releaseRendererSwapAndLateOrRepeatedLoads() throws Exception {
        // a load finishing after release calls no callback; release removes the view and the ad
        AdViewController released = controller();
        AdObject ad = ad();
        released.loadAdResources(ad);
        // Releasing right after the load starts means the download finishes against a released
        // controller.
        released.release();
        assertEquals(0, container.getChildCount());
        // Runs the full 100 rounds because no callback may come; a late callback would fail the
        // next assertion.
        waitForReady(1, 1000);
        assertTrue(ready.isEmpty());
        assertFalse(ImpressionManager.getInstance().isObserved(ad));

        // loading again before the first load finished renders once
        AdViewController controller = controller();
        AdObject rendered = ad();
        controller.loadAdResources(rendered);
        // This second call arrives while the first load is still running.
        controller.loadAdResources(rendered);
        // Waiting up to 1500 ms for two callbacks shows that only one ever arrives.
        waitForReady(2, 1500);
        assertEquals(1, ready.size());

        // a new renderer drops the old view and builds a new one
        View oldView = container.getChildAt(0);
        // A new renderer renders the current ad again, which is why a second callback arrives.
        controller.setRenderer(new NativeAdRenderer());
        waitForReady(2, 5000);
        assertEquals(1, container.getChildCount());
        assertNotSame(oldView, container.getChildAt(0));
        assertEquals(2, ready.size());

        // a new container takes the view from the old one
        FrameLayout other = new FrameLayout(activity);
        View current = container.getChildAt(0);
        // The same view object moves to the new container and is not rebuilt.
        controller.setContainer(other);
        assertEquals(0, container.getChildCount());
        assertSame(current, other.getChildAt(0));

        // Release removes the view from whichever container holds it now and stops observing the
        // rendered ad.
        controller.release();
        assertEquals(0, other.getChildCount());
        assertFalse(ImpressionManager.getInstance().isObserved(rendered));
    }
}
