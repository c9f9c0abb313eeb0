/*
 * Checks the host jobs that send beacon reports and analytics pings to LocalServer under
 * /cy_btl_sdk.php and /cy_anl_sdk.php. setUp starts the server and installs a known advertising
 * id, which every request carries as cy_afid. count tallies the received requests per path prefix.
 * Because the server may already hold requests to the same paths, each test counts first and then
 * awaits the next request number.
 */
package com.wellavex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.core.adnsdk.host.AdvertisingIdService;
import com.core.adnsdk.host.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
    private static final String AD_ID = "test-advertising-id";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        AdvertisingIdService.install(app, AD_ID);
    }

    private int count(String prefix) {
        int n = 0;
        for (LocalServer.Request request : server.received()) {
            if (request.path.startsWith(prefix)) n++;
        }
        return n;
    }

    @Test
    public void beaconEventReachesServerAsBeaconReportThenAnalyticsEvent() throws Exception {
        int reports = count("/cy_btl_sdk.php");
        int pings = count("/cy_anl_sdk.php");
        // The beacon extras UUID, major, minor and inNout appear in the report as cy_uuid, cy_maj,
        // cy_min and cy_ent.
        Intent intent = new Intent(app, CyBcnService.class)
                .putExtra("UUID", "b9407f30-f5f8-466e-aff9-25556b57fe6d")
                .putExtra("major", 7).putExtra("minor", 9).putExtra("inNout", 2);

        // create followed by startCommand runs the service the way the system would; both the
        // report and the ping follow from this call.
        Robolectric.buildService(CyBcnService.class, intent).create().startCommand(0, 1);

        LocalServer.Request report = server.await("/cy_btl_sdk.php", reports + 1, 10000);
        assertNotNull(report);
        assertTrue(report.path, report.path.contains("cy_afid=" + AD_ID));
        assertTrue(report.path.contains("cy_uuid=b9407f30-f5f8-466e-aff9-25556b57fe6d&cy_maj=7&cy_min=9"));
        assertTrue(report.path.contains("cy_ent=2"));
        assertTrue(report.path.contains("cy_pgn=" + app.getPackageName()));
        LocalServer.Request ping = server.await("/cy_anl_sdk.php", pings + 1, 10000);
        assertNotNull(ping);
        // The ping carries the same advertising id and cy_ba=2.
        assertTrue(ping.path, ping.path.contains("cy_afid=" + AD_ID) && ping.path.contains("cy_ba=2"));
    }

    @Test
    public void aFailedSendLeavesTheNextRequestFresh() throws Exception {
        CyManager report = new CyManager();
        DataTransfer ping = new DataTransfer();
        // While dropRequests is on, the server drops incoming requests, so both first sends fail.
        server.dropRequests(true);
        report.addAAID("first");
        report.send();
        ping.addAAID("first");
        ping.send();
        server.dropRequests(false);

        int reports = count("/cy_btl_sdk.php"), pings = count("/cy_anl_sdk.php");
        report.addAAID("second");
        report.send();
        ping.addAAID("second");
        ping.send();
        // Each next request starts with cy_afid=second, so nothing from the failed request with
        // first is carried into its query.
        assertTrue(server.await("/cy_btl_sdk.php", reports + 1, 5000).path.startsWith("/cy_btl_sdk.php?cy_afid=second&"));
        assertTrue(server.await("/cy_anl_sdk.php", pings + 1, 5000).path.startsWith("/cy_anl_sdk.php?cy_afid=second&"));
    }

    @Test
    public void analyticsPingReachesTheSameServerOnEveryRun() throws Exception {
        int pings = count("/cy_anl_sdk.php");
        for (int run = 1; run <= 2; run++) {
            // Each run starts the service again with the run number as startId and must post one
            // more ping with the same advertising id to the same server.
            Robolectric.buildService(DataTransferService.class, new Intent(app, DataTransferService.class)).create().startCommand(0, run);
            LocalServer.Request ping = server.await("/cy_anl_sdk.php", pings + run, 10000);
            assertNotNull("run " + run, ping);
            assertTrue(ping.path, ping.path.startsWith("/cy_anl_sdk.php?cy_afid=" + AD_ID + "&"));
        }
    }
}
