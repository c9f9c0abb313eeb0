/*
 * Collects identifiers and network facts about the device from Android system services, reading
 * each one fresh on every call except the advertising id. readAdvertisingId starts a one-off
 * thread that stores the id in a volatile field. getAdvertisingId therefore returns an empty
 * string until that thread succeeds, and stays empty if it fails. The IMEI and IP readers return
 * "" instead of throwing, and the Wi-Fi reader returns null.
 */
package com.core.adnsdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.wellavex.CyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Device identifiers and network facts that trackers and the user profile send.
 */
class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    private final Context context;
    /**
     * volatile so that the value written by the background thread is seen by callers on other
     * threads without locking.
     */
    private volatile String advertisingId = "";

    DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * Reads the advertising id once on a background thread; until then it is empty.
     */
    void readAdvertisingId() {
        // Each call starts a new thread, so the lookup never blocks the caller. Any exception is
        // only logged and leaves the earlier value in place.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    advertisingId = CyManager.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    Logger.warn(TAG, "advertising id unavailable: " + e);
                }
            }
        }).start();
    }

    String getAdvertisingId() {
        return advertisingId;
    }

    String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * "" when the device id may not be read.
     */
    @SuppressWarnings("deprecation")
    String getIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            // A null device id, or any exception such as a SecurityException when the phone-state
            // permission is missing, turns into an empty string.
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * null when no Wi-Fi connection info is available.
     */
    String getWifiMac() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Unlike the other readers, this returns null rather than "" when the Wi-Fi service or its
        // connection info is missing.
        return info == null ? null : info.getMacAddress();
    }

    /**
     * The device time zone's current offset from UTC in hours.
     */
    long getTimeZoneLong() {
        // getOffset includes daylight saving at the current instant, and toHours truncates toward
        // zero. For example, +5:30 is 19,800,000 ms and gives 5, while -3:30 gives -3.
        return TimeUnit.MILLISECONDS.toHours(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }

    /**
     * The first IPv4 address that is not a loopback address, or "".
     */
    String getIPAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    String address = addr.getHostAddress();
                    // A ':' marks the textual form of an IPv6 address, so only dotted IPv4
                    // addresses pass. Interfaces and addresses are tried in the order the system
                    // lists them.
                    if (!addr.isLoopbackAddress() && address.indexOf(':') < 0) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "no ip address: " + e);
        }
        return "";
    }
}
