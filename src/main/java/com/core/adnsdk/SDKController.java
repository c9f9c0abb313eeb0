/*
 * A process-wide singleton that owns the SDK's shared objects: the device info, the "sdk" config
 * cache and the beacon scanner, all built on the application context. getInstance(Context) creates
 * and starts it once under a lock. Every other class reaches it through getInstance(), which only
 * works after that first call. The user id is created lazily and persisted, so it survives
 * restarts.
 */
package com.core.adnsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's start. The first getInstance(Context) keeps the application context, creates the
 * device info (reading the advertising id in the background), starts event tracking and beacon
 * scanning.
 */
public class SDKController {
    private static final String TAG = "SDKController";
    private static final String USER_ID_KEY = "userId";

    /**
     * volatile so that the double-checked lock in getInstance(Context) publishes a fully
     * constructed controller to other threads.
     */
    private static volatile SDKController instance;

    private final Context appContext;
    private final DeviceInfo deviceInfo;
    private final ConfigCache configCache;
    private final BeaconScanner beaconScanner;

    private SDKController(Context context) {
        // The application context is kept instead of the one passed in, so holding it for the life
        // of the process does not pin an activity.
        this.appContext = context.getApplicationContext();
        this.deviceInfo = new DeviceInfo(this.appContext);
        this.configCache = new ConfigCache(this.appContext, "sdk");
        this.beaconScanner = new BeaconScanner(this.appContext);
    }

    public static SDKController getInstance(Context context) {
        if (instance == null) {
            synchronized (AppLock.class) {
                if (instance == null) {
                    SDKController controller = new SDKController(context);
                    // The instance is published before start runs, so code called from start can
                    // use getInstance() without the IllegalStateException. Later callers pass the
                    // null check and skip the lock.
                    instance = controller;
                    controller.start();
                }
            }
        }
        return instance;
    }

    /**
     * Throws IllegalStateException until getInstance(Context) has started the SDK.
     */
    static SDKController getInstance() {
        if (instance == null) throw new IllegalStateException("SDKController not started");
        return instance;
    }

    private void start() {
        Logger.info(TAG, "start SDK");
        // The advertising id read begins first, on its own thread. TrackingManager and the beacon
        // scanner then start while this controller is already reachable.
        deviceInfo.readAdvertisingId();
        TrackingManager.getInstance().init(appContext);
        beaconScanner.start();
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    ConfigCache getConfigCache() {
        return configCache;
    }

    /**
     * The key a place's config is stored under.
     */
    String getUserKey(String placeId) {
        return placeId;
    }

    /**
     * No place of this SDK runs in test mode.
     */
    boolean isTestMode(String placeId) {
        return false;
    }

    /**
     * A random id made on first use and kept in the application's preferences.
     */
    synchronized String getUserId() {
        // synchronized so that two first calls cannot each create and store a different id. commit
        // writes synchronously, before the id is returned.
        SharedPreferences prefs = appContext.getSharedPreferences("ADNSDK_user", Context.MODE_PRIVATE);
        String userId = prefs.getString(USER_ID_KEY, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(USER_ID_KEY, userId).commit();
        }
        return userId;
    }
}
