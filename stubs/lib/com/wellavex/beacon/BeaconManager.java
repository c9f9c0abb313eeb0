// Stand-in for the beacon radio library's manager. There is no beacon radio here: it keeps the
// listeners it is given, is ready at once, and reports no beacon by itself. Beacon events reach
// the SDK through a manager handed to BeaconScanner.setBeaconManager.
package com.wellavex.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.List;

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

    protected final Context context;
    protected MonitoringListener monitoringListener;
    protected RangingListener rangingListener;

    public BeaconManager(Context context) {
        this.context = context;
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
        // no radio: nothing is scanned
    }

    public void startRanging(Region region) {
        // no radio: nothing is scanned
    }
}
