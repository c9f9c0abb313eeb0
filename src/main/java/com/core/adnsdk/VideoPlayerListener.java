/*
 * Events a VideoPlayer reports; the flag in onVideoEnded is true when playback ended in error.
 */
package com.core.adnsdk;

interface VideoPlayerListener
{
    void onVideoStarted(VideoPlayer videoPlayer);

    void onVideoEnded(VideoPlayer videoPlayer, boolean error);

    void onVideoPaused(VideoPlayer videoPlayer);

    void onVideoMuted(VideoPlayer videoPlayer);

    void onVideoUnmuted(VideoPlayer videoPlayer);
}
