/*
 * Video view for an ad that plays an AdVideo through the inherited MediaPlayer while tracking its
 * own PlaybackState. Player work is handed to the superclass's worker thread via runOnWorkerThread
 * and runs under the inherited mLock; most listener callbacks go back to the main thread through
 * runOnMainThread. A start request moves NONE to PREPARING, and prepareAsync's callback moves it
 * to DONE. Only DONE allows seek, start, pause and position queries. clean sets CLEANING at once
 * so queued starts bail out, then resets to NONE. Window focus and visibility changes pause the
 * video and may resume it 200 ms later.
 */
package com.core.adnsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.view.View;

import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

class AdVideoView extends ScalableVideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, VideoPlayer
{
    private static final String TAG = "VideoView";

    /**
     * FIT_CENTER is used when the one-argument constructor is called.
     */
    private final static ScalableType DEFAULT_SCALE_TYPE = ScalableType.FIT_CENTER;

    private VideoPlayerListener listener;

    /**
     * Starts true, and clean sets it back to true, so a video plays silently unless a caller asks
     * otherwise.
     */
    private boolean muted = true;

    private Handler mainHandler = null;

    /**
     * Length from the AdVideo scaled by 1000; it is 0 until a data source is set and again after
     * clean.
     */
    private int videoLength;

    /**
     * Created lazily on the first resume and reused, so removeCallbacks can cancel the same
     * instance.
     */
    private Runnable resumeRunnable = null;
    /**
     * Set only when the window becomes invisible or gone; a later visible or focus-gained event
     * resumes playback only while it is true, then clears it.
     */
    private boolean pausedByVisibility;

    /**
     * volatile because clean writes CLEANING on the calling thread while worker tasks read it.
     */
    private volatile PlaybackState playbackState = PlaybackState.NONE;

    /**
     * When false, regaining visibility or focus does not schedule a resume.
     */
    private boolean needStartAfterPause;

    /**
     * Set by pause and cleared by start(boolean); while true, tryStartPlayback does nothing.
     */
    private boolean userPaused;
    private int seekPosition;
    /**
     * True between a seekTo issued by start() and its onSeekComplete, which then starts playback.
     */
    private boolean seekPending;
    /**
     * True while a start was requested but no surface existed yet; onSurfaceTextureAvailable
     * retries the start while it is set.
     */
    private boolean surfaceWaiting;
    private final ScalableType scalableType;
    private AdVideo video;

    public AdVideoView(@NonNull Context context)
    {
        this(context, DEFAULT_SCALE_TYPE);
    }

    public AdVideoView(@NonNull Context context, @NonNull ScalableType scalableType)
    {
        super(context);

        // Bound to the main looper whichever thread builds the view, so posted listener callbacks
        // and delayed resumes run on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        // Defaults true, so a view that was hidden and shown again resumes on its own.
        needStartAfterPause = true;
        surfaceWaiting = false;

        this.scalableType = scalableType;
    }

    /**
     * Takes the ad's video for startPlayback; the cover is not shown by this view.
     */
    public void setup(AdObject adObject, Bitmap cover)
    {
        this.video = adObject.getAdInfo().getVideo();
    }

    @Override
    public boolean isReady()
    {
        // Ready means prepared, not necessarily playing; PREPARING and CLEANING both report false.
        return playbackState == PlaybackState.DONE;
    }

    @Override
    public void startPlayback(boolean looping)
    {
        // Without a video from setup this only sets looping and starts nothing.
        setLooping(looping);
        if (video != null)
        {
            startWithDataSource(video, muted, 0);
        }
    }

    @Override
    public void stopPlayback()
    {
        // Only pauses; the player stays, so a later startPlayback resumes from the paused
        // position, since it passes seek position 0.
        pause();
    }

    @Override
    public void setVolume(float left, float right)
    {
        // Volume changes made before a player exists are dropped; startWithDataSource later
        // applies the muted flag instead.
        synchronized (mMediaPlayerLock)
        {
            if (mMediaPlayer != null)
            {
                mMediaPlayer.setVolume(left, right);
            }
        }
    }

    @Override
    public void setListener(VideoPlayerListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getCurrentPosition()
    {
        // Reports 0 until preparation finishes, so the player is not queried before it is
        // prepared.
        if (playbackState != PlaybackState.DONE)
        {
            return 0;
        }

        synchronized (mMediaPlayerLock)
        {
            if (mMediaPlayer != null)
            {
                return mMediaPlayer.getCurrentPosition();
            }
        }

        return 0;
    }

    @Override
    public int getVideoLength()
    {
        return videoLength;
    }

    @Override
    public float getCurrentPercentage()
    {
        float percentage = 0f;
        synchronized (mMediaPlayerLock)
        {
            if (mMediaPlayer != null)
            {
                // The AdVideo length is preferred, and the player duration is used only when that
                // is 0. For example position 5000 with videoLength 15500 gives about 0.32; before
                // DONE both position and duration are 0, so the result stays 0.
                if (videoLength == 0)
                {
                    int duration = getDuration();
                    if (duration != 0)
                    {
                        percentage = (float) getCurrentPosition() / (float) duration;
                    }
                }
                else
                {
                    percentage = (float) getCurrentPosition() / (float) videoLength;
                }
            }
        }

        return percentage;
    }

    @Override
    public int getDuration()
    {
        // Returns 0 until prepared, which also keeps getCurrentPercentage at 0.
        if (playbackState != PlaybackState.DONE)
            return 0;

        synchronized (mMediaPlayerLock)
        {
            return super.getDuration();
        }
    }

    @Override
    public boolean isPlaying()
    {
        if (playbackState != PlaybackState.DONE)
        {
            return false;
        }
        synchronized (mMediaPlayerLock)
        {
            return super.isPlaying();
        }
    }

    @MainThread
    public void playVideo(AdVideo video, boolean muted)
    {
        // Uses seek position 0, so a new player starts at the beginning and an existing one
        // resumes where it stopped.
        startWithDataSource(video, muted, 0);
    }

    /**
     * Runs the task inline when already on the main looper, otherwise posts it, so callbacks
     * routed through here run on the main thread.
     */
    private void runOnMainThread(@NonNull final Runnable task)
    {
        final Looper taskLooper = Looper.myLooper();
        final Looper mainLooper = Looper.getMainLooper();

        if (taskLooper == mainLooper)
        {
            task.run();
        }
        else
        {
            mainHandler.post(task);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        super.onSurfaceTextureAvailable(surface, width, height);


        // A start that found no surface left surfaceWaiting set; the retry runs on the worker
        // thread like the other player work.
        runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (surfaceWaiting)
                {
                    try
                    {
                        tryStartPlayback();
                    }
                    catch (final Exception e)
                    {
                        Logger.error(TAG, "onSurfaceTextureAvailable error = " + Utils.getStackTrace(e));
                        notifyError();
                    }
                }
            }
        });
    }

    @MainThread
    @Override
    public void startWithDataSource(final AdVideo video, final boolean muted, final int seekPosition)
    {
        runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    synchronized (mLock)
                    {
                        // Requests arriving after clean began are dropped; clean's worker task
                        // returns the state to NONE.
                        if (playbackState == PlaybackState.CLEANING)
                            return;

                        AdVideoView.this.muted = muted;
                        AdVideoView.this.seekPosition = seekPosition;

                        // A new data source is set only in NONE; if no player exists in any other
                        // state the request is ignored.
                        if (mMediaPlayer == null)
                        {
                            if (playbackState == PlaybackState.NONE)
                            {
                                try
                                {
                                    setDataSource(video.getContentPath());

                                    setScalableType(scalableType);

                                    // getLength is scaled by 1000, so 15.5 becomes 15500; the int
                                    // cast drops any fraction left after scaling.
                                    videoLength = (int) (video.getLength() * 1000.0F);

                                    // The player starts silent; start(muted) then applies the
                                    // requested volume.
                                    mMediaPlayer.setVolume(0,0);
                                    mMediaPlayer.setOnCompletionListener(AdVideoView.this);
                                    mMediaPlayer.setOnErrorListener(AdVideoView.this);
                                    mMediaPlayer.setOnSeekCompleteListener(AdVideoView.this);
                                    start(muted);
                                }
                                catch (Exception e)
                                {
                                    Logger.error(TAG, "startWithDataSource: error = " + Utils.getStackTrace(e));
                                    notifyError();
                                }
                            }
                        }
                        else
                        {
                            // With a player already present this resumes it instead of reloading;
                            // the seekPosition stored above is applied later by start().
                            if (!isPlaying())
                            {
                                start(muted);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.error(TAG, "startWithDataSource: error = " + Utils.getStackTrace(e));
                    notifyError();
                }
            }
        });

    }

    @Override
    public void start(final boolean muted)
    {
        runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    synchronized (mLock)
                    {
                        // An explicit start overrides an earlier pause, letting tryStartPlayback
                        // proceed.
                        userPaused = false;

                        if (mMediaPlayer != null)
                        {
                            // Volume failures are swallowed, so they do not stop the start that
                            // follows.
                            try
                            {
                                if (muted)
                                {
                                    mMediaPlayer.setVolume(0, 0);
                                }
                                else
                                {
                                    mMediaPlayer.setVolume(1.0f, 1.0f);
                                }
                            }
                            catch (Exception e)
                            {

                            }

                            if (!isPlaying())
                            {
                                // The first start prepares asynchronously; the state becomes
                                // PREPARING before the call, so a second start during preparation
                                // takes neither branch.
                                if (playbackState == PlaybackState.NONE)
                                {
                                    playbackState = PlaybackState.PREPARING;
                                    try
                                    {
                                        prepareAsync(new MediaPlayer.OnPreparedListener()
                                        {
                                            @Override
                                            public void onPrepared(MediaPlayer mp)
                                            {
                                                runOnWorkerThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        try
                                                        {
                                                            synchronized (mLock)
                                                            {
                                                                // If clean ran during preparation the state is no
                                                                // longer PREPARING, and the prepared player is not
                                                                // started.
                                                                if (playbackState == PlaybackState.PREPARING)
                                                                {
                                                                    playbackState = PlaybackState.DONE;
                                                                    start();
                                                                }
                                                            }
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            Logger.error(TAG, "onPrepared: error = " + Utils.getStackTrace(e));
                                                            notifyError();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.error(TAG, "start: error = " + Utils.getStackTrace(e));
                                        notifyError();
                                    }
                                }
                                else if (playbackState == PlaybackState.DONE)
                                {
                                    start();
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.error(TAG, "start: error = " + Utils.getStackTrace(e));
                    notifyError();
                }
            }
        });
    }

    @Override
    public void start()
    {
        runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    synchronized (mLock)
                    {
                        // Before preparation completes this does nothing; onPrepared calls it
                        // again once the state is DONE.
                        if (playbackState != PlaybackState.DONE)
                        {
                            return;
                        }

                        if (mMediaPlayer == null || isPlaying())
                        {
                            return;
                        }

                        // A positive seek position is applied once, and -1 seeks back to the
                        // start; playback then begins from onSeekComplete through seekPending.
                        if (seekPosition > 0)
                        {
                            seekTo(seekPosition);
                            seekPosition = 0;
                            seekPending = true;
                        }
                        else
                        {
                            if (seekPosition == -1)
                            {
                                seekPosition = 0;
                                seekTo(0);
                                seekPending = true;
                            }
                            else
                            {
                                // With seekPosition 0 playback continues from the current
                                // position.
                                tryStartPlayback();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.error(TAG, "start: error = " + Utils.getStackTrace(e));
                    notifyError();
                }
            }
        });
    }

    @WorkerThread
    private void tryStartPlayback()
    {
        // The listener hears onVideoStarted at most once per start: either when the wait for a
        // surface begins or when the player really starts, never both. For example, with no
        // surface the first call notifies and sets surfaceWaiting, and a repeat call stays silent.
        // When the surface arrives, the player starts without a second notice because
        // surfaceWaiting was still true.
        boolean responseNeeded = true;

        synchronized (mLock)
        {
            // Respects a pause issued after the start request and ignores calls made before
            // preparation.
            if (userPaused  || playbackState != PlaybackState.DONE)
            {
                return; // do nothing
            }

            if (getSurface() == null)
            {
                if (!surfaceWaiting)
                {
                    surfaceWaiting = true;
                }
                else
                {
                    responseNeeded = false;
                }
            }
            else
            {
                if (mMediaPlayer == null || isPlaying())
                {
                    responseNeeded = false;
                }
                else
                {
                    // super.start() drives the player directly; the overridden start() would only
                    // queue another worker task and repeat the state checks.
                    super.start();

                    if (surfaceWaiting)
                    {
                        responseNeeded = false;
                    }
                }

                // Clearing the flag here stops onSurfaceTextureAvailable from retrying once a
                // surface is known.
                surfaceWaiting = false;
            }

            if (responseNeeded)
            {
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                            listener.onVideoStarted(AdVideoView.this);
                    }
                });
            }
        }
    }

    @Override
    public void pause(boolean muted)
    {
        // The flag is stored for the next resume, which calls start(muted); the current volume is
        // left unchanged.
        this.muted = muted;
        pause();
    }

    @Override
    public void pause()
    {
        runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    synchronized (mLock)
                    {
                        // Set before the state check, so a pause during preparation still blocks
                        // the automatic start that onPrepared triggers.
                        userPaused = true;

                        if (playbackState == PlaybackState.DONE)
                        {
                            final boolean cancel;
                            // Cancelling a pending surface wait still reports onVideoPaused,
                            // matching the onVideoStarted already sent when the wait began.
                            if (surfaceWaiting)
                            {
                                surfaceWaiting = false;
                                cancel = true;
                            }
                            else
                            {
                                cancel = false;
                            }

                            boolean needInvokePause = false;
                            if (mMediaPlayer != null && isPlaying())
                            {
                                needInvokePause = true;

                                // super.pause() acts on the player; this class's pause() would
                                // just queue another task.
                                AdVideoView.super.pause();
                            }
                            else if (cancel)
                            {
                                needInvokePause = true;
                            }

                            if (needInvokePause)
                            {
                                runOnMainThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (listener != null)
                                            listener.onVideoPaused(AdVideoView.this);
                                    }
                                });
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.error(TAG, "pause: error = " + Utils.getStackTrace(e));
                    notifyError();
                }
            }
        });
    }

    @Override
    public void mute()
    {
        // Unlike start and pause, mute and unmute act on the calling thread and call the listener
        // directly, not through the main handler.
        muted = true;
        synchronized (mMediaPlayerLock)
        {
            if (mMediaPlayer != null)
            {
                try
                {
                    mMediaPlayer.setVolume(0.0f, 0.0f);
                }
                catch (Exception e)
                {

                }
            }
        }

        if (listener != null)
            listener.onVideoMuted(this);
    }

    @Override
    public void unmute()
    {
        muted = false;
        synchronized (mMediaPlayerLock)
        {
            if (mMediaPlayer != null)
            {
                try
                {
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                catch (Exception e)
                {

                }
            }
        }

        if (listener != null)
            listener.onVideoUnmuted(this);
    }

    @Override
    public void clean()
    {
        // Set synchronously, before the worker task, so any queued startWithDataSource sees
        // CLEANING and returns.
        playbackState = PlaybackState.CLEANING;

        // Removing all callbacks also drops a pending 200 ms resume and any queued listener
        // notifications on the main handler.
        mainHandler.removeCallbacks(resumeRunnable);
        mainHandler.removeCallbacksAndMessages(null);

        runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    synchronized (mLock)
                    {
                        // Inherited cleanup runs first; then the fields return to their initial
                        // values, so the next startWithDataSource can build a new player from
                        // NONE.
                        AdVideoView.super.clean();

                        muted = true;
                        playbackState = PlaybackState.NONE;
                        surfaceWaiting = false;
                        videoLength = 0;

                        mainHandler.removeCallbacks(resumeRunnable);
                        mainHandler.removeCallbacksAndMessages(null);

                        seekPending = false;
                        userPaused = false;
                    }
                }
                catch (Exception e)
                {
                    Logger.error(TAG, "pause: error = " + Utils.getStackTrace(e));
                    notifyError();
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Reports normal completion with error false; onError reports true instead.
        if (listener != null)
            listener.onVideoEnded(this, false);
    }

    @Override
    public void notifyError()
    {
        // After the superclass handles the error, the listener is told on the main thread and the
        // view is cleaned there.
        super.notifyError();

        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.onVideoEnded(AdVideoView.this, true);

                clean();
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        if (listener != null)
            listener.onVideoEnded(this, true);

        clean();

        // Returning true tells MediaPlayer the error was handled, so its OnCompletionListener is
        // not also called.
        return true;
    }

    @Override
    public void setNeedStartAfterPause(boolean needed)
    {
        needStartAfterPause = needed;
    }

    /**
     * Sets the source directly, without changing playbackState or registering the listeners that
     * startWithDataSource installs.
     */
    @Override
    public void setVideoPath(String videoPath)
    {
        try
        {
            setDataSource(videoPath);
        }
        catch (Exception e)
        {
            Logger.error(TAG, "start: error = " + Utils.getStackTrace(e));
            notifyError();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);

        // Losing focus pauses without setting pausedByVisibility, so regaining focus alone does
        // not resume after it.
        if (!hasWindowFocus)
        {
            pause();
        }
        else
        {
            if (needStartAfterPause)
            {
                if (resumeRunnable == null)
                {
                    // Built once; the same object is posted from both the focus and the visibility
                    // handlers.
                    resumeRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            start(muted);
                        }
                    };
                }

                if (pausedByVisibility)
                {
                    // The resume runs 200 ms later and uses the muted flag current at that time.
                    mainHandler.postDelayed(resumeRunnable, 200);
                    pausedByVisibility = false;
                }
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);

        switch (visibility)
        {
            case View.VISIBLE:
                if (needStartAfterPause)
                {
                    if (resumeRunnable == null)
                    {
                        resumeRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                start(muted);
                            }
                        };
                    }

                    if (pausedByVisibility)
                    {
                        mainHandler.postDelayed(resumeRunnable, 200);
                        pausedByVisibility = false;
                    }
                }

                break;

            case View.INVISIBLE:
            case View.GONE:
                // The flag is set before pausing, so the next VISIBLE event or focus regain
                // schedules a resume.
                pausedByVisibility = true;
                pause();
                break;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer)
    {
        runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Only seeks issued by start() trigger playback; other seekTo calls complete
                    // without starting it.
                    if (seekPending)
                    {
                        seekPending = false;
                        tryStartPlayback();
                    }
                }
                catch (Exception e)
                {
                    Logger.error(TAG, "onSeekComplete: error = " + Utils.getStackTrace(e));
                    notifyError();
                }
            }
        });
    }

    /**
     * NONE: no prepared player; PREPARING: prepareAsync pending; DONE: prepared and usable;
     * CLEANING: clean has started and not finished.
     */
    private enum PlaybackState
    {
        NONE,
        PREPARING,
        DONE,
        CLEANING
    }
}
