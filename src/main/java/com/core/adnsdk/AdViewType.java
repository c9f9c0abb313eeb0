package com.core.adnsdk;

/**
 * Two kinds of ad view, both for video: banner and card.
 */
enum AdViewType {
    BANNER_VIDEO,
    CARD_VIDEO
}
