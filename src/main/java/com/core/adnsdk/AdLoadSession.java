package com.core.adnsdk;

import android.view.View;

/**
 * An object of this class wraps an ad request and keeps track of related data:
 * the ad object, its view type and view, the ready state, two load listeners and
 * a pending ad that can be committed to replace the current ad object.
 *
 * <p> After markStartTime() is called, the session is considered timed out once
 * more than 2 seconds have passed.
 */
class AdLoadSession {

    private AdObject adObject;
    private AdViewType adViewType;
    private long startTime = -1; // absolute time (in millisecond) set by markStartTime, -1 if not set
    private View view;
    private boolean ready;
    private AdObject.CancellableLoadListener primaryListener;
    private AdObject.CancellableLoadListener secondaryListener;

    private AdObject pendingAd;

    public AdLoadSession(
            AdObject adObject, AdViewType adViewType,
            AdObject.CancellableLoadListener primaryListener,
            AdObject.CancellableLoadListener secondaryListener)
    {
        initialize(adObject, adViewType, primaryListener, secondaryListener);
    }

    public AdLoadSession(
            AdObject adObject, AdFormat adFormat,
            AdObject.CancellableLoadListener primaryListener,
            AdObject.CancellableLoadListener secondaryListener)
    {
        // Only BANNER and BANNER_VIDEO map to the banner view type. Every other format, null
        // included, gets CARD_VIDEO.
        AdViewType adViewType = (adFormat == AdFormat.BANNER || adFormat == AdFormat.BANNER_VIDEO)
                ?
                AdViewType.BANNER_VIDEO : AdViewType.CARD_VIDEO;
        initialize(adObject, adViewType, primaryListener, secondaryListener);
    }

    private void initialize(
            AdObject adObject, AdViewType adViewType,
            AdObject.CancellableLoadListener primaryListener,
            AdObject.CancellableLoadListener secondaryListener)
    {
        // Only construction rejects a null ad. commitPendingAd replaces it later without this
        // check.
        if (adObject == null) {
            throw new IllegalStateException("AdObject can not be null");
        }
        this.adObject = adObject;
        this.adViewType = adViewType;
        this.ready = false;
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
    }

    public AdViewType getAdViewType() {
        return adViewType;
    }

    public AdObject getAdObject() {
        return adObject;
    }

    private static final long TIMEOUT_MS = 2000;  // 2 seconds

    /**
     * Calling again restarts the two-second window.
     */
    public void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    public boolean isTimedOut() {
        // Before markStartTime, startTime is -1, so the session never times out. The comparison is
        // strict: at exactly 2000 ms elapsed it is not yet timed out.
        return startTime >= 0 && System.currentTimeMillis() - startTime > TIMEOUT_MS;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setReady(boolean state) {
        this.ready = state;
    }

    public boolean isReady() {
        return this.ready;
    }

    public AdObject.CancellableLoadListener getPrimaryListener() {
        return primaryListener;
    }

    public AdObject.CancellableLoadListener getSecondaryListener() {
        return secondaryListener;
    }

    public void setPendingAd(AdObject ad) {
        this.pendingAd = ad;
    }

    public AdObject getPendingAd() {
        return this.pendingAd;
    }

    /**
     * Copies the pending ad without clearing it. If no pending ad was set, the current ad becomes
     * null.
     */
    public void commitPendingAd() {
        this.adObject = this.pendingAd;
    }

    public void clearPendingAd() {
        pendingAd = null;
    }
}
