/*
 * Checks the BeaconScanner through the SDK. With Bluetooth permissions granted, starting the SDK
 * fetches regions from the local server, monitors them, and turns BeaconManager range, enter and
 * exit events into intents for CyBcnService. Without the permissions nothing starts and a warning
 * is logged. serviceIntents drains the started-service queue of the application's shadow, so each
 * call returns only the intents started since the previous call.
 */
package com.core.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.core.adnsdk.host.LocalServer;
import com.wellavex.CyBcnService;
import com.wellavex.beacon.Beacon;
import com.wellavex.beacon.BeaconManager;
import com.wellavex.beacon.Region;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BeaconScannerTest {
    /**
     * Both tests use Robolectric's application, whose shadow records started services and granted
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> serviceIntents() {
        List<Intent> intents = new ArrayList<>();
        Intent next;
        // getNextStartedService removes each intent from the queue, so one call drains it; intents
        // for other services are dropped.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(CyBcnService.class.getName())) {
                intents.add(next);
            }
        }
        return intents;
    }

    @Test
    public void sdkStartMonitorsServedRegionsAndReportsStartEntryOnceAndExitOnce() throws Exception {
        LocalServer server = LocalServer.start();
        // Granted before the SDK starts; the second test shows the scanner stays off without these
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);

        SDKController.getInstance(app);
        // Polls up to 500 rounds of 10 ms until both served regions are monitored, idling the main
        // looper so work posted by the asynchronous region request runs.
        for (int i = 0; i < 500 && BeaconManager.monitoredRegions().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The regions come from a POST to /cy_btl_uuid.php.
        assertEquals("POST", server.await("/cy_btl_uuid.php", 1, 1).method);
        List<Region> monitored = BeaconManager.monitoredRegions();
        assertEquals(2, monitored.size());
        // The regions are checked by position, so their order matters.
        assertTrue(monitored.get(0).toString().contains("b9407f30-f5f8-466e-aff9-25556b57fe6d"));
        assertTrue(monitored.get(1).toString().contains("e2c56db5-dffb-48d2-b060-d0f5a71096e0"));
        Region region = monitored.get(0);

        // Ranging before entry, ranging twice after entry and exiting twice are all fed in. The
        // count of three intents below means the extra events add nothing.
        Beacon beacon = new Beacon("b9407f30-f5f8-466e-aff9-25556b57fe6d", 11, 22);
        BeaconManager.range(region, beacon);
        BeaconManager.enter(region);
        BeaconManager.range(region, beacon);
        BeaconManager.range(region, beacon);
        BeaconManager.exit(region);
        BeaconManager.exit(region);

        List<Intent> intents = serviceIntents();
        // Exactly three intents with inNout 1, 2 and 3, in that order; only the second carries the
        // beacon's UUID, major 11 and minor 22.
        assertEquals(3, intents.size());
        assertEquals(1, intents.get(0).getIntExtra("inNout", 0));
        assertEquals(2, intents.get(1).getIntExtra("inNout", 0));
        assertEquals("b9407f30-f5f8-466e-aff9-25556b57fe6d", intents.get(1).getStringExtra("UUID"));
        assertEquals(11, intents.get(1).getIntExtra("major", 0));
        assertEquals(22, intents.get(1).getIntExtra("minor", 0));
        assertEquals(3, intents.get(2).getIntExtra("inNout", 0));
    }

    @Test
    public void withoutBluetoothPermissionsNothingStartsAndAWarningIsLogged() throws Exception {
        // Built directly on the application, which has no Bluetooth permissions in this test.
        BeaconScanner scanner = new BeaconScanner(app);

        scanner.start();
        // Gives any asynchronous start 200 ms before the test checks that nothing started.
        Thread.sleep(200);

        assertFalse(scanner.isStarted());
        assertTrue(serviceIntents().isEmpty());
        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any WARN entry whose message mentions BLUETOOTH counts as the warning.
            warned |= item.type == Log.WARN && item.msg.contains("BLUETOOTH");
        }
        assertTrue(warned);
    }
}
