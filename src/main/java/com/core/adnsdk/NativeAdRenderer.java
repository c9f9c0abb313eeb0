/*
 * Builds an ad view in code and fills it in steps. createAdView makes a frame holding a vertical
 * title-and-media layout plus a hidden, centred spinner, and stores a ViewHolder as the view's
 * tag. loadingAdView shows the spinner. renderAdView hides it, sets the title and image, and adds
 * an AdVideoView for video ads. cleanAdView undoes the rendering so the view can be reused. The
 * later calls cast the tag back, so they need a view made by createAdView, and a video ad needs
 * the context that init stores.
 */
package com.core.adnsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * The SDK's renderer: a title above a media area that shows the ad's image, or an AdVideoView for
 * a video ad, with a progress bar while the resources load.
 */
class NativeAdRenderer implements AdRenderer {

    /**
     * The child views are kept on the tag so later calls can reach them without lookups. video is
     * set only while a video ad is rendered.
     */
    private static class ViewHolder extends BaseViewHolder {
        TextView title;
        FrameLayout media;
        ImageView image;
        AdVideoView video;
        ProgressBar progress;
    }

    private Context context;

    @Override
    public void init(Context context) {
        this.context = context;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent, AdBaseSpec spec) {
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout adView = new FrameLayout(context);
        // Spec sizes are in dp and are converted to pixels with the screen density; for example,
        // width 320 at density 2.0 gives 640 px. A size of zero or less falls back to match_parent
        // for the width and wrap_content for the height.
        adView.setLayoutParams(new ViewGroup.LayoutParams(
                spec.getWidth() > 0 ? (int) (spec.getWidth() * density) : ViewGroup.LayoutParams.MATCH_PARENT,
                spec.getHeight() > 0 ? (int) (spec.getHeight() * density) : ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewHolder vh = new ViewHolder();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        vh.layoutView = layout;
        vh.title = new TextView(context);
        layout.addView(vh.title);
        vh.media = new FrameLayout(context);
        // Height 0 with weight 1 lets the media area take all the height left below the title.
        layout.addView(vh.media, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        vh.image = new ImageView(context);
        vh.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        vh.media.addView(vh.image);
        adView.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the layout so that it draws on top of it. It stays gone until loadingAdView
        // shows it.
        vh.progress = new ProgressBar(context);
        vh.progress.setVisibility(View.GONE);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        adView.addView(vh.progress, progressParams);

        adView.setTag(vh);
        return adView;
    }

    @Override
    public void loadingAdView(View adView, AdObject adObject) {
        ((ViewHolder) adView.getTag()).progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void renderAdView(View adView, AdObject adObject, List<View> mediaViews, HashMap<String, Bitmap> resources) {
        ViewHolder vh = (ViewHolder) adView.getTag();
        AdInfo info = adObject.getAdInfo();
        vh.progress.setVisibility(View.GONE);
        vh.title.setText(info.getTitle());

        // The cover image is preferred over the main image. Its bitmap is looked up by resource
        // key and may be null, which leaves the image view empty.
        AdImage cover = info.getCoverImage() != null ? info.getCoverImage() : info.getImage();
        Bitmap bitmap = cover == null ? null : resources.get(AdObject.getResourceKey(cover));
        vh.image.setImageBitmap(bitmap);

        // For video, the AdVideoView is stacked over the image inside the media frame and receives
        // the same bitmap. The video view, not the image, is the one reported in mediaViews.
        if (info.getVideo() != null) {
            vh.video = new AdVideoView(context);
            vh.video.setup(adObject, bitmap);
            vh.media.addView(vh.video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mediaViews.add(vh.video);
        } else {
            mediaViews.add(vh.image);
        }
    }

    @Override
    public void cleanAdView(View adView, AdObject adObject) {
        ViewHolder vh = (ViewHolder) adView.getTag();
        vh.title.setText(null);
        vh.image.setImageDrawable(null);
        // The video view is removed and dropped, so the next render creates a fresh one instead of
        // stacking a second one over the first.
        if (vh.video != null) {
            vh.video.clean();
            vh.media.removeView(vh.video);
            vh.video = null;
        }
    }

    @Override
    public void release() {
        // Drops the stored context, so init has to run again before another video ad is rendered.
        context = null;
    }
}
