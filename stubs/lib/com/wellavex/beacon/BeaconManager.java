// Stand-in for the beacon radio library's manager. There is no beacon radio here: it is ready at
// once and a run plays the radio through static calls. Every manager created is kept;
// monitoredRegions() lists the regions they monitor, enter and exit report a region to the
// monitoring listeners of the managers that monitor it, and range reports beacons to the ranging
// listeners of the managers that range in it.
package com.wellavex.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    public interface MonitoringListener {
        void onEnteredRegion(Region region);

        void onExitedRegion(Region region);
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private static final List<BeaconManager> managers = new CopyOnWriteArrayList<>();

    protected final Context context;
    protected MonitoringListener monitoringListener;
    protected RangingListener rangingListener;
    private final List<Region> monitored = new CopyOnWriteArrayList<>();
    private final List<Region> ranged = new CopyOnWriteArrayList<>();

    public BeaconManager(Context context) {
        this.context = context;
        managers.add(this);
    }

    public static List<Region> monitoredRegions() {
        List<Region> regions = new ArrayList<>();
        for (BeaconManager manager : managers) regions.addAll(manager.monitored);
        return regions;
    }

    public static void enter(Region region) {
        for (BeaconManager manager : managers) {
            if (manager.monitored.contains(region) && manager.monitoringListener != null) manager.monitoringListener.onEnteredRegion(region);
        }
    }

    public static void range(Region region, Beacon... beacons) {
        for (BeaconManager manager : managers) {
            if (manager.ranged.contains(region) && manager.rangingListener != null) manager.rangingListener.onBeaconsDiscovered(region, Arrays.asList(beacons));
        }
    }

    public static void exit(Region region) {
        for (BeaconManager manager : managers) {
            if (manager.monitored.contains(region) && manager.monitoringListener != null) manager.monitoringListener.onExitedRegion(region);
        }
    }

    public boolean hasBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        this.monitoringListener = listener;
    }

    public void setRangingListener(RangingListener listener) {
        this.rangingListener = listener;
    }

    public void connect(ServiceReadyCallback callback) {
        callback.onServiceReady();
    }

    public void startMonitoring(Region region) {
        monitored.add(region);
    }

    public void startRanging(Region region) {
        ranged.add(region);
    }
}
