/*
 * Holds a width and height that never change after construction and are passed to
 * AdRenderer.createAdView.
 */
package com.core.adnsdk;

/**
 * The size of an ad view in dp; 0 lets the view fill its container's width or wrap its content's
 * height.
 */
class AdBaseSpec {
    private final int width;
    private final int height;

    AdBaseSpec(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
