/*
 * Manages one ad view for a single controller: an AdRenderer creates the view, the view is placed
 * in a container, an AdObject's resources are loaded, and the ad is rendered when loading
 * finishes. Control runs from loadAdResources to AdObject.loadResources with the inner listener,
 * then to onFinished, which rebinds, renders and fires the callback. The CentralManager singleton
 * is told about registration, rendering, attach, detach, click and unregistration of the current
 * AdObject. renderer, container and adView are shared fields that every step reads, so release
 * leaves the controller with no renderer or container.
 */
package com.core.adnsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

class AdViewController {

    private static final String TAG = "AdViewRenderer";

    /**
     * The AdObject last rendered; it is assigned only in renderAd, so it stays null until the
     * first load finishes.
     */
    private AdObject adObject;
    private AdBaseSpec spec;
    private AdRenderer renderer;
    /**
     * Created once by the renderer and reused across rebinding; only setRenderer discards it so
     * the next renderer builds its own.
     */
    private ViewGroup adView;

    private ViewGroup container;
    private AdLoadedCallback callback;

    private Context context;

    private RenderLoadListener loadListener;

    /**
     * When true, the view is bound eagerly and the renderer's loading view is shown while
     * resources load.
     */
    private boolean autoRender;

    /**
     * setRenderer runs before autoRender is assigned, so inside that call autoRender is still
     * false and nothing binds there. adObject is still null, so it loads nothing either. Binding
     * happens afterwards only when autoRender is set.
     */
    AdViewController(Context context, AdBaseSpec spec, AdRenderer renderer, ViewGroup container, boolean autoRender) {
        this.context = context;
        this.spec = spec;

        setRenderer(renderer);
        setContainer(container);

        this.autoRender = autoRender;
        loadListener = new RenderLoadListener();
        if (this.autoRender) {
            bindRenderer(renderer, container);
        }
    }

    void bindRenderer(AdRenderer renderer, ViewGroup container) {

        // The old view is cleaned with the old renderer before the fields are replaced. A new view
        // is created only when none exists, so an existing adView is reused. It is placed in the
        // container so the loading view shows.
        cleanAdView(this.renderer, adView, adObject);

        this.renderer = renderer;
        this.container = container;

        if (adView == null) {
            adView = (ViewGroup) this.renderer.createAdView(context, this.container, spec);

            // An id is generated only when the created view has none, so an id from the renderer's
            // layout is kept.
            if (adView.getId() == View.NO_ID) {
                adView.setId(Utils.generateViewId());
            }
        }
        addViewIfNeeded(this.container, adView);
    }

    /**
     * Any earlier load on the same object is cancelled first. When loadResources returns false and
     * autoRender is set, the loading view is shown. A null adObject does nothing.
     */
    void loadAdResources(AdObject adObject) {
        if (adObject != null) {
            adObject.cancelLoadResources(context);

            if (!adObject.loadResources(context, loadListener) && autoRender) {
                renderer.loadingAdView(adView, adObject);
            }
        }
    }

    /**
     * The renderer fills mediaViews, which is then registered with the view holder's layout. The
     * adObject field is replaced only after rendering, so the previous ad is still reachable until
     * this point.
     */
    void renderAd(AdObject adObject, HashMap<String, Bitmap> resources) {
        ArrayList<View> mediaViews = new ArrayList<>();
        renderer.renderAdView(adView, adObject, mediaViews, resources);

        // The view's tag must be a BaseViewHolder or null; any other tag fails the cast.
        BaseViewHolder vh = (BaseViewHolder)adView.getTag();
        if (vh != null) {
            CentralManager.getInstance().registerAdViews(adObject, (ViewGroup) vh.layoutView, mediaViews);
        }

        addViewIfNeeded(container, adView);

        this.adObject = adObject;

        CentralManager.getInstance().onAdRendered(this.adObject);
    }

    /**
     * The listener is cancelled first, then the renderer cleans the view before it is released.
     * unregisterAd is called even when no ad was rendered.
     */
    void release() {
        if (loadListener != null) {
            loadListener.cancel();
            loadListener = null;
        }

        if (renderer != null) {
            if (adView != null) {
                renderer.cleanAdView(adView, adObject);
            }
            renderer.release();

            renderer = null;
        }

        if (container != null) {
            container.removeView(adView);
            container = null;
        }

        CentralManager.getInstance().unregisterAd(adObject);
    }

    /**
     * The old view is cleaned and dropped so the new renderer creates its own view. The renderer
     * must be non-null because init is called on it. The current ad's resources are then reloaded.
     */
    void setRenderer(AdRenderer renderer) {
        if (this.renderer != null) {

            if (adView != null) {
                this.renderer.cleanAdView(adView, adObject);
                if (container != null) container.removeView(adView);
                adView = null;
            }

            this.renderer.release();
        }

        this.renderer = renderer;
        this.renderer.init(context);

        if (autoRender) {
            bindRenderer(this.renderer, container);
        }

        loadAdResources(adObject);
    }

    void setContainer(ViewGroup container) {

        this.container = container;
        // addViewIfNeeded removes the view from any previous parent first.
        addViewIfNeeded(container, adView);
    }

    void setCallback(AdLoadedCallback callback) {
        this.callback = callback;
    }

    void onAttached() {
        CentralManager.getInstance().onAdAttached(adObject);
    }

    void onDetached() {
        CentralManager.getInstance().onAdDetached(adObject);
    }

    void onClicked() {
        CentralManager.getInstance().onAdClicked(adObject);
    }

    private void cleanAdView(AdRenderer renderer, View adView, AdObject adObject) {
        if (renderer != null && adView != null) {
            renderer.cleanAdView(adView, adObject);
        }
    }

    private void addViewIfNeeded(ViewGroup container, View view) {
        // Add only if the view is unparented or has a different parent, which it leaves first.
        if (container != null && view != null && (view.getParent() == null || view.getParent() != container)) {
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            container.addView(view);
        }
    }


    /**
     * onFinished rebinds first, which cleans the view with the previous ad. It then unregisters
     * the previous ad, because renderAd has not yet replaced the field. Only then does it render
     * the new ad and notify the callback.
     */
    private class RenderLoadListener extends AdObject.CancellableLoadListener {

        @Override
        public void onFinished(AdObject adObject, HashMap<String, Bitmap> resources) {

            bindRenderer(renderer, container);

            CentralManager.getInstance().unregisterAd(AdViewController.this.adObject);

            renderAd(adObject, resources);

            if (callback != null) {
                callback.onReady(adObject);
            }
        }

        @Override
        public void cleanUp(AdObject adObject) {
            CentralManager.getInstance().unregisterAd(adObject);
        }
    }

    /**
     * Receives the AdObject once it has been rendered into the view.
     */
    interface AdLoadedCallback {
        void onReady(AdObject adObject);
    }

}
