// Stand-in for the beacon radio library's log switch.
package com.wellavex.beacon.utils;

import android.content.Context;
import android.util.Log;

public class L {
    private static boolean debug;

    public static void initialize(Context context) {
        Log.i("BeaconLib", "initialized for " + context.getPackageName());
    }

    public static void enableDebugLogging(boolean enable) {
        debug = enable;
    }
}
