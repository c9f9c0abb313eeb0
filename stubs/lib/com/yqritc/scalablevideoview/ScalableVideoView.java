// Stand-in for the ScalableVideoView library: a TextureView that plays through a MediaPlayer,
// scales the video to fit its bounds, and runs player work on one worker thread.
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnVideoSizeChangedListener {
    private static final String TAG = "ScalableVideoView";

    protected MediaPlayer mMediaPlayer;
    protected final Object mMediaPlayerLock = new Object();
    protected final Object mLock = new Object();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Surface surface;
    private ScalableType scalableType = ScalableType.FIT_CENTER;
    private boolean looping;

    public ScalableVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    /**
     * Creates the player on first use, or resets it, and gives it the path.
     */
    public void setDataSource(String path) throws IOException {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setLooping(looping);
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                if (surface != null) {
                    mMediaPlayer.setSurface(surface);
                }
            } else {
                mMediaPlayer.reset();
            }
            mMediaPlayer.setDataSource(path);
        }
    }

    /**
     * The type is only stored and nothing is rescaled, since scale() always fits the video to the
     * centre. ScalableVideoView instead rescales the video to the new type at once.
     */
    public void setScalableType(ScalableType scalableType) {
        this.scalableType = scalableType;
    }

    public void prepareAsync(MediaPlayer.OnPreparedListener listener) {
        synchronized (mMediaPlayerLock) {
            mMediaPlayer.setOnPreparedListener(listener);
            mMediaPlayer.prepareAsync();
        }
    }

    public void start() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) mMediaPlayer.start();
        }
    }

    public void pause() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) mMediaPlayer.pause();
        }
    }

    public void stop() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) mMediaPlayer.stop();
        }
    }

    public boolean isPlaying() {
        synchronized (mMediaPlayerLock) {
            return mMediaPlayer != null && mMediaPlayer.isPlaying();
        }
    }

    public int getDuration() {
        synchronized (mMediaPlayerLock) {
            return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
        }
    }

    public void seekTo(int msec) {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) mMediaPlayer.seekTo(msec);
        }
    }

    public void setLooping(boolean looping) {
        synchronized (mMediaPlayerLock) {
            this.looping = looping;
            if (mMediaPlayer != null) mMediaPlayer.setLooping(looping);
        }
    }

    /**
     * Releases the player; the next setDataSource creates a new one.
     */
    public void clean() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    public void notifyError() {
        Log.e(TAG, "playback error");
    }

    public Surface getSurface() {
        return surface;
    }

    public void runOnWorkerThread(Runnable task) {
        worker.execute(task);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (mMediaPlayerLock) {
            surface = new Surface(surfaceTexture);
            if (mMediaPlayer != null) mMediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) scale(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) mMediaPlayer.setSurface(null);
            if (surface != null) surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // frames need no handling here
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        scale(width, height);
    }

    /**
     * FIT_CENTER: the whole video shows, centred, at its own aspect ratio.
     */
    private void scale(int videoWidth, int videoHeight) {
        if (videoWidth <= 0 || videoHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float fit = Math.min((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * fit / getWidth(), videoHeight * fit / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }
}
