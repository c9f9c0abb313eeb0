/*
 * Runs the host side of the SDK inside a Robolectric test. It grants the Bluetooth permissions,
 * installs an advertising id and starts a LocalServer, then starts SDKController. It pumps the
 * main looper until the SDK asks for CyBcnService. It then creates and starts each service by
 * hand, as Android would, and waits after each step until the server has seen the expected number
 * of requests on a path. The counts given to await rise from 1 to 2 for the same analytics path,
 * so these steps must run in this order. Last, it sends a UserInfo and prints every request the
 * server received.
 */
package com.core.adnsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.core.adnsdk.SDKController;
import com.core.adnsdk.UserInfo;
import com.core.adnsdk.host.AdvertisingIdService;
import com.core.adnsdk.host.LocalServer;
import com.wellavex.CyBcnService;
import com.wellavex.DataTransferService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, under Robolectric: start the SDK, start the services it asks for (and the
 * analytics service) as Android would, send a user profile, and print what the server received.
 * Run: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions and the advertising id are set up before SDKController.getInstance, so
        // they are already in place when the SDK starts its work.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        AdvertisingIdService.install(app, "example-advertising-id");
        LocalServer server = LocalServer.start();

        SDKController.getInstance(app);

        // the beacon scanner asks for CyBcnService once it has checked the network (binding the
        // advertising-id service shows up among the started intents too)
        Intent asked = null;
        // This gives up to 250 rounds with a 20 ms sleep each, about five seconds plus looper
        // time. If no matching intent arrives, asked is still null when the loop ends.
        for (int i = 0; i < 250 && asked == null; i++) {
            // Idling runs the tasks posted to the main thread, and the sleep below gives the SDK's
            // background threads time to reach their next post.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes one started intent off the queue, so intents for other components
            // are used up and dropped here.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(CyBcnService.class.getName())) {
                asked = next;
            }
            Thread.sleep(20);
        }
        // The service is started with the intent the SDK sent, flags 0 and start id 1.
        Robolectric.buildService(CyBcnService.class, asked).create().startCommand(0, 1);
        server.await("/cy_anl_sdk.php", 1, 10000);

        // No started intent is waited for here; the intent is built directly and given start id 2.
        Robolectric.buildService(DataTransferService.class, new Intent(app, DataTransferService.class)).create().startCommand(0, 2);
        server.await("/cy_anl_sdk.php", 2, 10000);

        // The profile goes out only after both services have reported, and the server is then
        // waited on for one request on the incoming path.
        new UserInfo(app, UserInfo.Gender.FEMALE, 31, Arrays.asList("travel", "music")).send();
        server.await("/incoming", 1, 10000);

        System.out.println("The server received:");
        for (LocalServer.Request request : server.received()) {
            System.out.println("  " + request);
        }
    }
}
