/*
 * Maps a count of failures to an entry in a fixed table of delays.
 */
package com.core.adnsdk;

/**
 * Delay before the next resend: it grows with the number of consecutive failed batches, up to a
 * cap.
 */
class RetryPolicy {
    private static final int[] DELAYS_SECONDS = {1, 3, 10, 30, 60};

    int getDelaySeconds(int consecutiveFailures) {
        // The count is clamped to the range 0 to 4. For example, 0 gives 1 s, 2 gives 10 s, and 9
        // or more gives 60 s.
        return DELAYS_SECONDS[Math.min(Math.max(consecutiveFailures, 0), DELAYS_SECONDS.length - 1)];
    }
}
