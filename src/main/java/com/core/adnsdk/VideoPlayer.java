/*
 * Playback contract implemented by AdVideoView: start, pause and stop control, volume and mute,
 * position and length queries, and a VideoPlayerListener for events.
 */
package com.core.adnsdk;

interface VideoPlayer
{
    void start();

    void start(boolean muted);

    void pause();

    void pause(boolean muted);

    /**
     * AdVideoView does not declare seekTo itself; its superclass provides it.
     */
    void seekTo(int seekPosition);

    void setVolume(float left, float right);

    void setVideoPath(String videoPath);

    void clean();

    void startWithDataSource(AdVideo video, boolean muted, int seekPosition);

    boolean isReady();

    boolean isPlaying();

    void setListener(VideoPlayerListener listener);

    int getCurrentPosition();

    int getVideoLength();

    int getDuration();

    float getCurrentPercentage();

    void mute();

    void unmute();

    void setNeedStartAfterPause(boolean needed);

    /**
     * ImpressionManager starts an auto-play ad's video while it is visible and stops it when not.
     */
    void startPlayback(boolean looping);

    void stopPlayback();
}
