/*
 * Keeps config objects for two modes, test and normal, keyed by user key. Each mode has one JSON
 * map in a ConcurrentHashMap, and each map is mirrored to SharedPreferences as an AES-encrypted
 * string. The constructor loads and decrypts both maps, drops entries that are not JSON objects or
 * have expired, and keeps the newest surviving config of each mode in testConfig or normalConfig.
 * Writers resolve a place id to a user key and mode through SDKController and stamp new configs
 * with _createTime and _expiredDuration. Only putResult, persistAll and reset write to storage;
 * the other put methods change memory only. Options live in one _options object per mode map.
 */
package com.core.adnsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches configs and options in memory and persists them encrypted in the application's preferences.
 * Configs are kept separately for test mode and normal mode, keyed by the user key of a place id.
 * Every config gets a create time and an expiration duration; expired configs are dropped on load.
 * <p>
 * Options are shared by all configs of the same mode: see putOption & getOption.
 */

@SuppressWarnings("WeakerAccess")
class ConfigCache {
    private static final String LOG_TAG = "ADNSDK";

    /**
     * Uses the default expiry of 85,800,000 ms, which is 23 hours 50 minutes.
     */
    public ConfigCache(Context context, String key) {
        this(context, key, DEFAULT_CONFIG_EXPIRED_IN_MILLISEC);
    }

    /**
     * The preferences file is named "ADNSDK_" plus key, so each key gets separate storage. The
     * version check must run before the loads below, so that maps saved under another version are
     * wiped before being read.
     */
    public ConfigCache(Context context, String key, long expiredDuration) {
        this.prefName = "ADNSDK_" + key;
        this.defaultExpiredDuration = expiredDuration;
        configCache = new ConcurrentHashMap<>();
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // Reset the stored configs when their version differs
        if (prefs.getInt(VERSION_KEY, 0) != CONFIG_VERSION) {
            // A missing version reads as 0, which differs from CONFIG_VERSION 1. A first run
            // therefore also resets and persists two empty maps before the version is written.
            reset();

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt(VERSION_KEY, CONFIG_VERSION);
            // commit writes synchronously, so the version is stored before the configs are loaded
            // below.
            prefsEditor.commit();
        }

        String testConfigStringCipher = prefs.getString(PREFS_TEST_CONFIG, "");
        String normalConfigStringCipher = prefs.getString(PREFS_NORMAL_CONFIG, "");

        // parseConfig replaces text that fails to parse as JSON with an empty map, so a missing or
        // unreadable entry yields an empty mode.
        String testConfigString = CryptoUtils.decryptAes(CIPHER_IV, CIPHER_KEY, testConfigStringCipher);
        String normalConfigString = CryptoUtils.decryptAes(CIPHER_IV, CIPHER_KEY, normalConfigStringCipher);

        // Both modes are filtered by the constructor's duration, which is the same value kept in
        // defaultExpiredDuration.
        parseConfig(true, testConfigString, expiredDuration);
        parseConfig(false, normalConfigString, expiredDuration);
    }

    /**
     * Builds the in-memory map of one mode from stored JSON. Entries that are not objects or have
     * expired are removed, and the rest are offered to cacheIfNewer. A stored _options object has
     * no _createTime, so it counts as expired and is removed. It is then replaced by a fresh empty
     * one, so options never survive a reload.
     */
    private void parseConfig(boolean testMode, String configString, long expiredDuration) {
        final String key = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;
        JSONObject configJson;

        try {
            configJson = new JSONObject(configString);
        } catch (JSONException e) {
            configJson = new JSONObject();
        }

        try {
            Iterator<String> keysIt = configJson.keys();
            while (keysIt.hasNext()) {
                String configKey = keysIt.next();
                JSONObject json = configJson.optJSONObject(configKey);

                if (json == null) {
                    keysIt.remove();
                    configJson.remove(configKey);
                } else if (isExpired(json, expiredDuration)) {
                    keysIt.remove();
                    configJson.remove(configKey);
                } else {
                    // keep the newest config in memory
                    cacheIfNewer(testMode, json);
                }

            }
            configJson.put(OPTIONS_KEY, new JSONObject());

            // The filtered map becomes the live map of that mode, and later writes change this
            // object directly.
            this.configCache.put(key, configJson);
        } catch (JSONException ex) {
        }
    }

    public void putResult(String placeId, JSONObject result) {
        this.putResult(placeId, result, this.defaultExpiredDuration);
    }

    /**
     * Stores a copy of result, made by reparsing its text so later changes to the caller's object
     * do not reach the cache. The copy is stamped with the current time and the given duration and
     * replaces any config of the same user key. The whole mode map, options included, is then
     * persisted, and the copy is offered as the newest config. A null result is ignored.
     */
    public void putResult(String placeId, JSONObject result, long expiredDuration) {
        if (result != null) {
            String key = SDKController.getInstance().getUserKey(placeId);
            boolean testMode = SDKController.getInstance().isTestMode(placeId);
            String prefKey = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;

            try {
                JSONObject obj = new JSONObject(result.toString());
                obj.put(CREATE_TIME_KEY, new Date().getTime());
                obj.put(EXPIRED_DURATION_KEY, expiredDuration);

                configCache.get(prefKey).put(key, obj);

                persist(prefKey);

                // refresh cache
                cacheIfNewer(testMode, obj);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Does not persist. An existing config of the user key is changed in place; a missing one is
     * created.
     */
    public void putString(String placeId, String k, String v) {
        // A missing config is created with the same stamps as putResult, so it expires by the
        // default duration. The value is then written into the object held in the map, which may
        // also be the object kept by cacheIfNewer, so the cached config sees it too.
        String key = SDKController.getInstance().getUserKey(placeId);
        boolean testMode = SDKController.getInstance().isTestMode(placeId);
        String prefKey = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;

        JSONObject obj = configCache.get(prefKey).optJSONObject(key);
        if (obj == null) {
            obj = new JSONObject();
            try {
                obj.put(CREATE_TIME_KEY, new Date().getTime());
                obj.put(EXPIRED_DURATION_KEY, this.defaultExpiredDuration);
                configCache.get(prefKey).put(key, obj);

                // refresh cache
                cacheIfNewer(testMode, obj);
            } catch (JSONException ex) {
            }
        }
        try {
            obj.put(k, v);
        } catch (JSONException ex) {
        }
    }

    /**
     * Returns "" when the config or the key is missing. Expiry is not checked here, so a config
     * that has expired but is still in memory is still read.
     */
    public String getString(String placeId, String k) {
        String key = SDKController.getInstance().getUserKey(placeId);
        boolean testMode = SDKController.getInstance().isTestMode(placeId);
        String prefKey = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;

        JSONObject obj = configCache.get(prefKey).optJSONObject(key);

        return obj == null ? "" : obj.optString(k, "");
    }

    /**
     * Reads without the newest-config slot, taking the first valid config in the map.
     */
    public String getConfigValue(boolean testMode, String k) {
        return getConfigValue(testMode, false, k);
    }

    /**
     * Returns a value of a config of the given mode.
     * Without cache the first config that is not expired is used; with cache the newest
     * config kept in memory is used, refreshed from all configs that are not expired.
     *
     * @return the value, or "" if there is none
     */
    public String getConfigValue(boolean testMode, boolean useCache, String k) {
        final String prefKey = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;
        JSONObject configs = configCache.get(prefKey);
        JSONObject configJson;

        String result = "";

        // A valid cached config answers at once. If it lacks the key, "" is returned without
        // looking at the other configs.
        if (useCache) {
            configJson = getCachedConfig(testMode);

            if (configJson != null) return configJson.optString(k, "");
        }

        // The _options entry has no _createTime, so isExpired skips it. "First" means first in the
        // map's key order.
        Iterator<String> keysIt = configs.keys();
        while (keysIt.hasNext()) {
            String configKey = keysIt.next();
            JSONObject json = configs.optJSONObject(configKey);

            if (json != null) {
                if (!isExpired(json, this.defaultExpiredDuration)) {
                    // Without the cache, the first valid config found gives the answer, even when
                    // it lacks the key.
                    if (!useCache) return json.optString(k, "");
                    cacheIfNewer(testMode, json);
                }
            }
        }

        // Reached with the cache only when nothing valid was cached. The loop above has refilled
        // the slot with the newest valid config. For example, valid configs created at 100 and 200
        // leave the one created at 200.
        if (useCache) {
            configJson = getCachedConfig(testMode);

            if (configJson != null) result = configJson.optString(k, "");
        }

        return result;
    }

    /**
     * Same rules as putString, with a long value.
     */
    public void putLong(String placeId, String k, long v) {
        String key = SDKController.getInstance().getUserKey(placeId);
        boolean testMode = SDKController.getInstance().isTestMode(placeId);
        String prefKey = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;

        JSONObject obj = configCache.get(prefKey).optJSONObject(key);
        if (obj == null) {
            obj = new JSONObject();
            try {
                obj.put(CREATE_TIME_KEY, new Date().getTime());
                obj.put(EXPIRED_DURATION_KEY, this.defaultExpiredDuration);
                configCache.get(prefKey).put(key, obj);

                // refresh cache
                cacheIfNewer(testMode, obj);
            } catch (JSONException ex) {
            }
        }
        try {
            obj.put(k, v);
        } catch (JSONException ex) {
        }
    }

    /**
     * Returns 0 when the config or the key is missing, and does not check expiry.
     */
    public long getLong(String placeId, String k) {
        String key = SDKController.getInstance().getUserKey(placeId);
        boolean testMode = SDKController.getInstance().isTestMode(placeId);
        String prefKey = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;

        JSONObject obj = configCache.get(prefKey).optJSONObject(key);

        return obj == null ? 0 : obj.optLong(k, 0);
    }

    /**
     * Options are stored in the _options object of the mode map, so every user key of the same
     * mode shares them. They reach storage only when that mode is persisted, and parseConfig
     * empties them on load.
     */
    public void putOption(String placeId, String k, String v) {
        String key = SDKController.getInstance().getUserKey(placeId);
        boolean testMode = SDKController.getInstance().isTestMode(placeId);
        String prefKey = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;

        JSONObject obj = configCache.get(prefKey);
        JSONObject opt = obj.optJSONObject(OPTIONS_KEY);

        // Creates the _options object when the mode map has none.
        if (opt == null) {
            opt = new JSONObject();
            try {
                obj.put(OPTIONS_KEY, opt);
            } catch (JSONException ex) {
            }
        }
        try {
            opt.put(k, v);
        } catch (JSONException ex) {
        }
    }

    /**
     * Same as putOption, with a long value.
     */
    public void putOptionLong(String placeId, String k, long v) {
        String key = SDKController.getInstance().getUserKey(placeId);
        boolean testMode = SDKController.getInstance().isTestMode(placeId);
        String prefKey = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;

        JSONObject obj = configCache.get(prefKey);
        JSONObject opt = obj.optJSONObject(OPTIONS_KEY);

        if (opt == null) {
            opt = new JSONObject();
            try {
                obj.put(OPTIONS_KEY, opt);
            } catch (JSONException ex) {
            }
        }
        try {
            opt.put(k, v);
        } catch (JSONException ex) {
        }
    }

    /**
     * Returns "" when there is no _options object or no such key.
     */
    public String getOption(String placeId, String k) {
        String key = SDKController.getInstance().getUserKey(placeId);
        boolean testMode = SDKController.getInstance().isTestMode(placeId);
        String prefKey = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;

        JSONObject obj = configCache.get(prefKey);
        JSONObject opt = obj.optJSONObject(OPTIONS_KEY);

        return opt == null ? "" : opt.optString(k, "");
    }

    /**
     * Returns 0 when there is no _options object or no such key.
     */
    public long getOptionLong(String placeId, String k) {
        String key = SDKController.getInstance().getUserKey(placeId);
        boolean testMode = SDKController.getInstance().isTestMode(placeId);
        String prefKey = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;

        JSONObject obj = configCache.get(prefKey);
        JSONObject opt = obj.optJSONObject(OPTIONS_KEY);

        return opt == null ? 0 : opt.optLong(k, 0);
    }

    /**
     * Clears the slot of the mode once its config has expired, judged by the config's own duration
     * or the default. Callers then see null and getConfigValue rebuilds the slot. A null slot
     * counts as expired and stays null.
     */
    private JSONObject getCachedConfig(boolean testMode) {
        if (isExpired(testMode ? testConfig : normalConfig, this.defaultExpiredDuration)) {
            if (testMode) testConfig = null;
            else normalConfig = null;
        }

        if (testMode) return testConfig;
        else return normalConfig;
    }

    /**
     * Keeps the given config in memory if it is newer than the one cached for the mode.
     */
    private void cacheIfNewer(boolean testMode, JSONObject config) {
        JSONObject cache = testMode ? testConfig : normalConfig;
        // An empty slot always takes the offered config.
        boolean isNewer = cache == null;

        if (cache != null) {
            long configCreateTime = config.optLong(CREATE_TIME_KEY, 0);
            long cacheCreateTime = cache.optLong(CREATE_TIME_KEY, 0);
            // The comparison is strict. With 1000 cached, a config created at 1500 replaces it and
            // one created at 1000 does not. A config without _createTime reads as 0 and never
            // replaces one with a positive time.
            isNewer = cacheCreateTime < configCreateTime;
        }

        if (isNewer) {
            if (testMode) testConfig = config;
            else normalConfig = config;
        }
    }

    /**
     * save configs in preferences
     */
    private void persist(final String key) {
        // Writes the encrypted JSON text of one mode map under its preference key, or "" when that
        // map is absent. commit blocks until the write finishes.
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // encrypt data before saving into preferences
        // it is decrypted while initializing from preferences

        prefsEditor.putString(key,
                configCache.get(key) != null
                        ? CryptoUtils.encryptAes(
                        CIPHER_IV,
                        CIPHER_KEY,
                        configCache.get(key).toString())
                        : ""
        );

        prefsEditor.commit();
    }

    public void removeExpired(String placeId) {
        // Only the user key's config in memory is removed; nothing is persisted.
        String key = SDKController.getInstance().getUserKey(placeId);
        boolean testMode = SDKController.getInstance().isTestMode(placeId);
        String prefKey = testMode ? PREFS_TEST_CONFIG : PREFS_NORMAL_CONFIG;

        // check expiry of the stored config
        long createTime = getLong(placeId, CREATE_TIME_KEY);
        // getLong gives 0 for a missing config, and a create time of 0 counts as expired. A
        // missing config therefore leads only to removing an absent key.
        long expiration = getLong(placeId, EXPIRED_DURATION_KEY);

        if (isExpired(createTime, expiration, this.defaultExpiredDuration)) {
            configCache.get(prefKey).remove(key);
        }
    }

    /**
     * @return true: missing or expired / false: still valid
     */
    public boolean isExpired(JSONObject needToCheck, long defaultExpiredDuration) {
        // A null object counts as expired, as does one without _createTime.
        return needToCheck == null
                || isExpired(
                needToCheck.optLong(CREATE_TIME_KEY, 0),
                needToCheck.optLong(EXPIRED_DURATION_KEY, 0),
                defaultExpiredDuration);
    }

    private boolean isExpired(long createTime, long expiration, long defaultExpiredDuration) {
        // A stored duration of 0 or less falls back to the given default.
        expiration = expiration > 0 ? expiration : defaultExpiredDuration;
        long d = createTime + expiration;
        long now = new Date().getTime();

        // For example, created at 1,000,000 with duration 60,000, the config expires once now
        // passes 1,060,000, and is still valid when now equals 1,060,000.
        return createTime == 0 || now > d;
    }

    /**
     * Persists both modes, for example after putString, putLong or putOption, which do not
     * persist.
     */
    public void persistAll() {
        persist(PREFS_TEST_CONFIG);
        persist(PREFS_NORMAL_CONFIG);
    }

    /**
     * Replaces both mode maps with new objects and persists them, dropping every stored config.
     */
    public void reset() {
        JSONObject json = new JSONObject();
        try {
            json.put(OPTIONS_KEY, new JSONObject());
        } catch (JSONException ex) {
        }
        this.configCache.put(PREFS_TEST_CONFIG, json);

        JSONObject normalJson = new JSONObject();
        try {
            json.put(OPTIONS_KEY, new JSONObject());
        } catch (JSONException ex) {
        }
        this.configCache.put(PREFS_NORMAL_CONFIG, normalJson);

        persist(PREFS_TEST_CONFIG);
        persist(PREFS_NORMAL_CONFIG);
    }

    /**
     * Stored under _version. A different stored value makes the constructor reset both maps, so
     * raising it discards all saved configs.
     */
    private static final int CONFIG_VERSION = 1;
    private static final String VERSION_KEY = "_version";

    /**
     * These stamps are stored inside each config object next to its values, so a value put under
     * the same name overwrites them.
     */
    private static final String CREATE_TIME_KEY = "_createTime";
    private static final String EXPIRED_DURATION_KEY = "_expiredDuration";
    private static final long DEFAULT_CONFIG_EXPIRED_IN_MILLISEC = 85800000L;
    /**
     * Used for configs made by putString, putLong and the two-argument putResult, and as the
     * fallback duration in the instance's expiry checks.
     */
    private long defaultExpiredDuration;

    private static final String OPTIONS_KEY = "_options";

    /**
     * IV and key used for both encrypt and decrypt. They must stay the same between runs for the
     * constructor to read back what persist wrote.
     */
    private static final String CIPHER_IV = "REPLACE_WITH_KEY";
    private static final String CIPHER_KEY = "REPLACE_WITH_32_CHARACTER_SECRET";

    private final String prefName;
    /**
     * Each of these serves both as a preference key for an encrypted map and as a key in
     * configCache.
     */
    private static final String PREFS_TEST_CONFIG = "PrefTestConfig";
    private static final String PREFS_NORMAL_CONFIG = "PrefNormalConfig";
    private final SharedPreferences prefs;

    /**
     * Maps each preference key to the live JSON map of that mode. Every accessor indexes it with
     * one of the two preference keys.
     */
    private final ConcurrentHashMap<String, JSONObject> configCache;

    /**
     * Holds the newest config seen for each mode, set by cacheIfNewer and cleared by
     * getCachedConfig on expiry. It may be the same object as an entry in configCache.
     */
    private JSONObject testConfig;
    private JSONObject normalConfig;
}
