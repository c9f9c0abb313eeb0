/*
 * A single check of the running platform level against Honeycomb, API level 11, reading
 * Build.VERSION.SDK_INT on each call.
 */
package com.core.adnsdk;

import android.os.Build;

class VersionUtils {
    static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
