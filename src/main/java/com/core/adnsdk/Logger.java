/*
 * Thin static wrappers that pass the tag and message unchanged to the matching android.util.Log
 * level, with no filtering of their own.
 */
package com.core.adnsdk;

import android.util.Log;

/**
 * The SDK's log calls, written to android.util.Log.
 */
class Logger {
    static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
