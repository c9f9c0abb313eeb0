/*
 * Plays fake videos through AdVideoView backed by Robolectric's ShadowMediaPlayer and checks the
 * order of listener calls, which player records as strings in calls. video registers 1000 ms of
 * media for a url on a local port so the shadow player can prepare it. player can also hand the
 * view a SurfaceTexture. waitFor and settle both idle the main looper in a loop. waitFor stops as
 * soon as its condition holds, for up to about 3 s, while settle always runs about 200 ms so late
 * callbacks can appear before calls is checked.
 */
package com.core.adnsdk;

import static com.core.adnsdk.ViewHelpers.mediaPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private AdVideo video(String name) {
        String url = "http://127.0.0.1:9/" + name + ".mp4";
        // MediaInfo(1000, 0) makes the shadow player treat the media as 1000 ms long with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The 15.5f argument is the ad's duration. The view reports it as a length of 15500 ms,
        // not the 1000 ms the shadow plays.
        return new AdVideo("video", "video", "mp4", 640, 360, 0, null, url, 15.5f, true, false);
    }

    private AdVideoView player(boolean withSurface) {
        AdVideoView view = new AdVideoView(RuntimeEnvironment.getApplication());
        view.setListener(new VideoPlayerListener() {
            public void onVideoStarted(VideoPlayer p) { calls.add("started"); }
            public void onVideoEnded(VideoPlayer p, boolean error) { calls.add("ended:" + error); }
            public void onVideoPaused(VideoPlayer p) { calls.add("paused"); }
            public void onVideoMuted(VideoPlayer p) { calls.add("muted"); }
            public void onVideoUnmuted(VideoPlayer p) { calls.add("unmuted"); }
        });
        if (withSurface) {
            // With a surface given up front, playback starts at once. Without one, the view waits
            // for onSurfaceTextureAvailable.
            view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        }
        return view;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void playsFromStartToCompletionTellingTheListenerInOrder() throws Exception {
        AdVideoView view = player(true);

        view.startWithDataSource(video("a"), false, 0);
        assertTrue(waitFor(() -> view.isPlaying() && calls.contains("started")));
        // The length comes from the AdVideo: 15.5 s reported as 15500 ms.
        assertEquals(15500, view.getVideoLength());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The percentage is position divided by 15500; for example, 500 ms gives about 0.032.
        assertEquals(view.getCurrentPosition() / 15500f, view.getCurrentPercentage(), 0.0001f);
        assertTrue(view.getCurrentPercentage() > 0);

        view.mute();
        view.unmute();
        view.pause();
        assertTrue(waitFor(() -> calls.contains("paused")));
        view.start(false);
        // The five calls are started, muted, unmuted, paused and the second started.
        assertTrue(waitFor(() -> calls.size() == 5));
        // Advancing 2 s goes past the 1000 ms the shadow media lasts, so completion reports
        // ended:false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(waitFor(() -> calls.contains("ended:false")));

        assertEquals(Arrays.asList("started", "muted", "unmuted", "paused", "started", "ended:false"), calls);
    }

    @Test
    public void aStartPositionIsSoughtOnceSoAResumeGoesOnFromThePause() throws Exception {
        AdVideoView view = player(true);
        view.startWithDataSource(video("s"), true, 300);
        assertTrue(waitFor(view::isPlaying));
        // The 300 ms start position is sought before playing.
        assertTrue(view.getCurrentPosition() >= 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        view.pause();
        assertTrue(waitFor(() -> !view.isPlaying()));
        int pausedAt = view.getCurrentPosition();

        view.start(true);
        assertTrue(waitFor(view::isPlaying));
        // Resuming continues from the pause and does not seek back to 300.
        assertTrue(view.getCurrentPosition() + " after a pause at " + pausedAt, view.getCurrentPosition() >= pausedAt);
    }

    @Test
    public void deferredSurfacePauseWhilePreparingErrorAndClean() throws Exception {
        // without a surface the start waits for one, with one started event
        AdVideoView deferred = player(false);
        deferred.startWithDataSource(video("b"), true, 0);
        assertTrue(waitFor(() -> calls.contains("started")));
        assertFalse(deferred.isPlaying());
        deferred.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        assertTrue(waitFor(deferred::isPlaying));
        settle();
        assertEquals(Arrays.asList("started"), calls);

        // a pause while preparing keeps the video stopped once prepared
        calls.clear();
        AdVideoView paused = player(true);
        paused.startWithDataSource(video("c"), true, 0);
        Thread.sleep(200); // preparing: the prepared callback waits on the main looper
        paused.pause();
        Thread.sleep(100);
        // The player becomes ready once prepared, yet the earlier pause keeps it stopped and no
        // started call is made.
        assertTrue(waitFor(paused::isReady));
        settle();
        assertFalse(paused.isPlaying());
        assertTrue(calls.isEmpty());

        // an error ends the video and cleans the player
        AdVideoView failing = player(true);
        failing.startWithDataSource(video("d"), true, 0);
        assertTrue(waitFor(failing::isPlaying));
        // Simulates a media error. ended:true is checked right away with no waiting, so the
        // listener is called during invokeErrorListener.
        shadowOf(mediaPlayer(failing)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(calls.contains("ended:true"));
        assertTrue(waitFor(() -> !failing.isReady()));
        settle();
        // After cleaning, the MediaPlayer field read through ViewHelpers.mediaPlayer is null.
        assertNull(mediaPlayer(failing));

        // after clean another video loads and plays
        failing.startWithDataSource(video("e"), true, 0);
        assertTrue(waitFor(failing::isPlaying));
        failing.clean();
        assertTrue(waitFor(() -> !failing.isPlaying()));
        settle();
        // Once cleaned, the view reports a video length of 0.
        assertEquals(0, failing.getVideoLength());
    }
}
