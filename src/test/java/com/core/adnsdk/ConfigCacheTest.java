/*
 * Checks ConfigCache and the CryptoUtils helpers. ConfigCache keeps per-place JSON configs
 * encrypted in shared preferences named ADNSDK_ plus the cache name, with expiry, typed getters
 * and setters, options shared across places, and a version check on load. A new ConfigCache with
 * the same name reads what an earlier one stored, which is how the tests check persistence.
 */
package com.core.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        SDKController.getInstance(app);
    }

    @Test
    public void storedConfigIsEncryptedAndReadBackByANewCache() throws Exception {
        ConfigCache cache = new ConfigCache(app, "store");
        cache.putResult("place-1", new JSONObject().put("track_url", "http://t/1").put("n", 7));

        // The stored value is read straight from the preferences, to show it is neither empty nor
        // holding the URL in plain text.
        String stored = app.getSharedPreferences("ADNSDK_store", Context.MODE_PRIVATE).getString("PrefNormalConfig", "");
        assertFalse(stored.isEmpty() || stored.contains("http://t/1"));

        ConfigCache reloaded = new ConfigCache(app, "store");
        assertEquals("http://t/1", reloaded.getString("place-1", "track_url"));
        assertEquals(7, reloaded.getLong("place-1", "n"));
        // A place with no config reads as an empty string.
        assertEquals("", reloaded.getString("place-2", "track_url"));
    }

    @Test
    public void expiryOptionsValuesAndVersionRules() throws Exception {
        ConfigCache cache = new ConfigCache(app, "rules");
        // The third argument gives this config a 1 ms lifetime, so it has expired after the 5 ms
        // sleep.
        cache.putResult("old", new JSONObject().put("v", "old"), 1);
        Thread.sleep(5);
        cache.putResult("new", new JSONObject().put("v", "new"));

        // putString/putLong change an existing config (or make one, below)
        cache.putString("new", "s", "text");
        cache.putLong("new", "l", 9);
        assertEquals("text", cache.getString("new", "s"));
        assertEquals(9, cache.getLong("new", "l"));

        // the expired config is skipped by getConfigValue and dropped by removeExpired
        assertEquals("new", cache.getConfigValue(false, "v"));
        assertEquals("new", cache.getConfigValue(false, true, "v"));
        // getString still returns an expired config until removeExpired drops it.
        assertEquals("old", cache.getString("old", "v"));
        cache.removeExpired("old");
        // removeExpired leaves a config that has not expired.
        cache.removeExpired("new");
        assertEquals("", cache.getString("old", "v"));
        assertEquals("new", cache.getString("new", "v"));
        cache.putString("fresh-s", "s", "made");
        cache.putLong("fresh-l", "l", 4);
        assertEquals("made", cache.getString("fresh-s", "s"));
        assertEquals(4, cache.getLong("fresh-l", "l"));

        // options are shared by the places of a mode, and not kept over a reload
        cache.putOption("a", "opt", "x");
        cache.putOptionLong("a", "optLong", 3);
        // Set through place a and read back through place b.
        assertEquals("x", cache.getOption("b", "opt"));
        assertEquals(3, cache.getOptionLong("b", "optLong"));
        cache.persistAll();
        ConfigCache reloaded = new ConfigCache(app, "rules");
        assertEquals("", reloaded.getOption("a", "opt"));
        assertEquals("new", reloaded.getString("new", "v"));

        // expired configs are dropped on load
        assertEquals("", reloaded.getString("old", "v"));

        // a changed stored version wipes the configs
        app.getSharedPreferences("ADNSDK_rules", Context.MODE_PRIVATE).edit().putInt("_version", 99).commit();
        assertEquals("", new ConfigCache(app, "rules").getString("new", "v"));
    }

    @Test
    public void aesRoundTripAndXorKeySplit() {
        String iv = "0123456789abcdef";
        String key = "0123456789abcdef0123456789abcdef";
        String cipher = CryptoUtils.encryptAes(iv, key, "secret text");
        assertNotEquals("secret text", cipher);
        assertEquals("secret text", CryptoUtils.decryptAes(iv, key, cipher));
        // Decrypting with the wrong key gives an empty string instead of an exception.
        assertEquals("", CryptoUtils.decryptAes(iv, "fedcba9876543210fedcba9876543210", cipher));

        // The key is split into two different parts that join back to the original.
        String[] parts = CryptoUtils.splitXorKey(key);
        assertNotEquals(parts[0], parts[1]);
        assertEquals(key, CryptoUtils.joinXorKey(parts));
        // An IV of five characters makes encryption return an empty string.
        assertTrue(CryptoUtils.encryptAes("short", key, "x").isEmpty());
    }
}
