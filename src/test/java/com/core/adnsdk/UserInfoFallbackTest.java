/*
 * Checks the profile UserInfo posts to /incoming on LocalServer when no advertising id has been
 * set up. The Android id from secure settings is sent instead, under idName androidId. A null
 * gender is sent as other, null keywords as an empty array, and a custom object set to null as
 * JSON null.
 */
package com.core.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.provider.Settings;

import com.core.adnsdk.host.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoFallbackTest {
    @Test
    public void withoutAdvertisingIdTheAndroidIdIsSentAndNullKeywordsBecomeEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer server = LocalServer.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-3");

        // The arguments are gender, age and keywords, as in UserInfoTest; here gender and keywords
        // are null.
        UserInfo info = new UserInfo(app, null, 20, null);
        info.setCustom(null);
        info.send();

        LocalServer.Request request = server.await("/incoming", 1, 10000);
        assertNotNull(request);
        JSONObject profile = new JSONObject(request.body);
        assertEquals("androidId", profile.getString("idName"));
        assertEquals("android-id-3", profile.getString("idValue"));
        assertEquals("other", profile.getString("gender"));
        assertEquals(0, profile.getJSONArray("keywords").length());
        assertEquals(JSONObject.NULL, profile.get("custom"));
    }
}
