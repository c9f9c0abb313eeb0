/*
 * Implementations build an ad view with createAdView, sized by AdBaseSpec, and fill it from an
 * AdObject. renderAdView reports the media views, which CentralManager.registerAdViews searches
 * for a VideoPlayer.
 */
package com.core.adnsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;

/**
 * Builds and fills the view of an ad. The view's tag is a BaseViewHolder.
 */
interface AdRenderer {
    void init(Context context);

    View createAdView(Context context, ViewGroup parent, AdBaseSpec spec);

    void loadingAdView(View adView, AdObject adObject);

    /**
     * Fills the view from the ad and its resources, adding the views that show media to
     * mediaViews.
     */
    void renderAdView(View adView, AdObject adObject, List<View> mediaViews, HashMap<String, Bitmap> resources);

    void cleanAdView(View adView, AdObject adObject);

    void release();
}
