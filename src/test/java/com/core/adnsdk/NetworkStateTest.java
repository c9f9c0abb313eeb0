/*
 * Checks that NetworkStateMonitor, a singleton created by getInstance, turns system network
 * broadcasts into listener calls. The listener records each call as a string in calls: the
 * one-argument callback as "wifi:<connected>" and the two-argument callback as
 * "net:<connected>:<type>". The broadcast helper sends an intent, drains the main looper and
 * copies out what was recorded. The connectivity helper first sets the active network on the
 * shadow ConnectivityManager. The single test expects requireInstance to fail at its start, so it
 * relies on no earlier code in the process having created the monitor.
 */
package com.core.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener fills this list and broadcast clears it before every send, so each helper
     * returns only the calls caused by that one broadcast.
     */
    private final List<String> calls = new ArrayList<>();

    private final NetworkStateMonitor.ConnectivityListener listener = new NetworkStateMonitor.ConnectivityListener() {
        public void onConnectivityChanged(boolean isConnected) { calls.add("wifi:" + isConnected); }
        public void onConnectivityChanged(boolean isConnected, int type) { calls.add("net:" + isConnected + ":" + type); }
    };

    /**
     * Builds a shadow NetworkInfo whose detailed and coarse states agree. The subtype is 0 and the
     * network is marked available in both cases.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private List<String> broadcast(Intent intent) {
        calls.clear();
        app.sendBroadcast(intent);
        // Under Robolectric, sendBroadcast only queues delivery on the main looper. Without idle()
        // the receiver would not have run yet and the returned list would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, because the next broadcast clears calls.
        return new ArrayList<>(calls);
    }

    private List<String> connectivity(NetworkInfo active) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before the broadcast, so the monitor finds it when
        // CONNECTIVITY_ACTION arrives. Passing null leaves no active network.
        shadowOf(cm).setActiveNetworkInfo(active);
        return broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void broadcastsReachListenersAsTheirCommentsSay() throws Exception {
        // requireInstance throws IllegalStateException until getInstance has created the monitor.
        try {
            NetworkStateMonitor.requireInstance();
            throw new AssertionError("no instance expected yet");
        } catch (IllegalStateException expected) {
        }
        // made with an activity, which the monitor does not keep once it is destroyed
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        NetworkStateMonitor monitor = NetworkStateMonitor.getInstance(activity.get());
        WeakReference<Activity> destroyed = new WeakReference<>(activity.get());
        activity.pause().stop().destroy();
        activity = null;
        // Up to 50 rounds of gc with 20 ms pauses, about one second, give the collector time to
        // clear the weak reference. The assertNull below then shows the monitor keeps no strong
        // reference to the destroyed activity.
        for (int i = 0; i < 50 && destroyed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(destroyed.get());
        // A later getInstance call with a different context returns the same monitor instead of
        // building a new one.
        assertSame(monitor, NetworkStateMonitor.getInstance(app));
        assertSame(monitor, NetworkStateMonitor.requireInstance());
        monitor.addListener(listener);

        Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(Collections.singletonList("wifi:true"), broadcast(wifi));
        assertEquals(Collections.singletonList("net:true:" + ConnectivityManager.TYPE_WIFI), connectivity(network(ConnectivityManager.TYPE_WIFI, true)));

        // not Wi-Fi or not connected: Wi-Fi is reported lost as well
        assertEquals(Arrays.asList("net:true:" + ConnectivityManager.TYPE_MOBILE, "wifi:false"), connectivity(network(ConnectivityManager.TYPE_MOBILE, true)));
        // With no active network, the type is reported as -1 and Wi-Fi is also reported lost.
        assertEquals(Arrays.asList("net:false:-1", "wifi:false"), connectivity(null));
        // A disconnected Wi-Fi network gives only the net call, with no wifi:false after it.
        assertEquals(Collections.singletonList("net:false:-1"), connectivity(network(ConnectivityManager.TYPE_WIFI, false)));
        Intent wifiLost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI, false));
        // A Wi-Fi state broadcast whose network is not connected produces no listener call at all.
        assertTrue(broadcast(wifiLost).isEmpty());

        // After removeListener, and after clearListeners further down, broadcasts record nothing.
        monitor.removeListener(listener);
        assertTrue(broadcast(wifi).isEmpty());
        monitor.addListener(listener);
        monitor.clearListeners();
        assertTrue(connectivity(null).isEmpty());
    }
}
