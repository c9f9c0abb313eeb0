/*
 * Helpers shared by the view and video tests. find walks a view tree depth first for a view of a
 * given type. mediaPlayer reads through reflection the MediaPlayer that ScalableVideoView keeps in
 * its private mMediaPlayer field.
 */
package com.core.adnsdk;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.yqritc.scalablevideoview.ScalableVideoView;

import java.lang.reflect.Field;

/**
 * Test helpers shared by the view and video tests.
 */
final class ViewHelpers {
    private ViewHelpers() {
    }

    /**
     * The view itself or its first descendant of the type, depth first; null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        // The root is checked before its children, so a matching root is returned ahead of any
        // matching descendant.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The player's MediaPlayer, null once it is cleaned.
     */
    static MediaPlayer mediaPlayer(AdVideoView player) throws Exception {
        // The field is looked up on ScalableVideoView, where it is declared, not on AdVideoView.
        // getDeclaredField throws NoSuchFieldException if the field is renamed.
        Field field = ScalableVideoView.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }
}
