/*
 * Stateless static helpers; no method keeps data between calls. HttpClient uses getStackTrace to
 * log failures thrown from its callbacks.
 */
package com.core.adnsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Locale;

class Utils {
    /**
     * Joins the parts in their order; nothing is decoded.
     */
    static String combine(String[] parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            result.append(part);
        }
        return result.toString();
    }

    static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * True when every permission is granted to the context.
     */
    static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission that is not granted. An empty array gives true.
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lowercase hex MD5 digest of the text, or "" for null.
     */
    static String hash(String text) {
        if (text == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Formatting a byte with %02x prints its unsigned value, so -1 becomes "ff". The
                // 16-byte digest therefore gives 32 characters, and any failure returns "", the
                // same as null input.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // The full trace, including causes, as one string suitable for a log message.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
