/*
 * Immutable impression rule. The no-argument and mode-only constructors chain to the full one, so
 * new ImpressionCondition() means NORMAL mode with 50 percent of the area visible for 1000 ms.
 */
package com.core.adnsdk;

/**
 * When a view counts as an impression: the share of its area in percent that must be visible, for
 * how many milliseconds. AUTO_PLAY ads also play their video while visible.
 */
class ImpressionCondition {
    enum ImpressionMode {
        NORMAL,
        AUTO_PLAY
    }

    private static final double DEFAULT_AREA_PERCENT = 50;
    private static final long DEFAULT_DURATION_MS = 1000;

    private final ImpressionMode mode;
    private final double areaPercent;
    private final long duration;

    ImpressionCondition() {
        this(ImpressionMode.NORMAL);
    }

    ImpressionCondition(ImpressionMode mode) {
        this(mode, DEFAULT_AREA_PERCENT, DEFAULT_DURATION_MS);
    }

    /**
     * Values are stored as given with no range check, so a percent above 100 or a negative
     * duration is kept.
     */
    ImpressionCondition(ImpressionMode mode, double areaPercent, long duration) {
        this.mode = mode;
        this.areaPercent = areaPercent;
        this.duration = duration;
    }

    ImpressionMode getMode() {
        return mode;
    }

    double getAreaPercent() {
        return areaPercent;
    }

    long getDuration() {
        return duration;
    }
}
