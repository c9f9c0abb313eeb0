/*
 * Checks that UserInfo posts its profile as JSON to /incoming with the advertising id the SDK read
 * when it started. AdvertisingIdService.install provides the id before SDKController is created.
 * The loop then idles the main looper until device info holds a nonempty advertising id, for up to
 * 500 rounds of 10 ms.
 */
package com.core.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.core.adnsdk.host.AdvertisingIdService;
import com.core.adnsdk.host.LocalServer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
    @Test
    public void profileIsPostedWithTheAdvertisingIdReadAtTheStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer server = LocalServer.start();
        AdvertisingIdService.install(app, "ad-id-7");
        SDKController sdk = SDKController.getInstance(app);
        for (int i = 0; i < 500 && sdk.getDeviceInfo().getAdvertisingId().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Gender, age and keywords are sent as given. No custom object is set here, so custom
        // arrives as an empty object.
        new UserInfo(app, UserInfo.Gender.MALE, 42, Arrays.asList("cars", "news")).send();

        LocalServer.Request request = server.await("/incoming", 1, 10000);
        assertNotNull(request);
        assertEquals("POST", request.method);
        JSONObject profile = new JSONObject(request.body);
        // With an advertising id available, idName is androidGoogleAdvertisingId rather than
        // androidId.
        assertEquals("androidGoogleAdvertisingId", profile.getString("idName"));
        assertEquals("ad-id-7", profile.getString("idValue"));
        assertEquals("male", profile.getString("gender"));
        assertEquals(42, profile.getInt("age"));
        assertEquals("[\"cars\",\"news\"]", profile.getJSONArray("keywords").toString());
        assertEquals(0, profile.getJSONObject("custom").length());
    }
}
