package com.core.adnsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that turns Wi-Fi and connectivity broadcasts into calls on registered
 * listeners.
 */
class NetworkStateMonitor {

    private static final String LOG_TAG = "ConnectivityManager";
    /**
     * volatile is required so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile NetworkStateMonitor instance = null;

    private List<ConnectivityListener> listeners;
    private Context context;

    /**
     * Constructor, listens for changes in the network and Wifi connection states.
     *
     * @param context activity context
     */
    private NetworkStateMonitor(Context context) {
        listeners = new ArrayList<>();
        this.context = context.getApplicationContext();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // The receiver is registered once, on the application context of the first getInstance
        // call, so it outlives an activity passed there. Contexts passed to later calls are ignored.
        this.context.registerReceiver(new ConnectivityReceiver(), intentFilter);
    }

    /**
     * Gets the singleton instance, creating it if needed.
     *
     * @param context activity context
     * @return the monitor instance
     */
    public static NetworkStateMonitor getInstance(Context context) {
        if (instance == null) {
            // Locks on AppLock.class, so it shares that lock with any other code synchronizing on
            // the class.
            synchronized (AppLock.class) {
                if (instance == null) {
                    instance = new NetworkStateMonitor(context);
                }
            }
        }

        return instance;
    }


    /**
     * Returns the already initialized instance.
     *
     * @return the monitor instance
     */
    static NetworkStateMonitor requireInstance() {
        // Throws IllegalStateException if getInstance has never been called.
        checkInitialized();
        return instance;
    }


    private static void checkInitialized() {
        if (instance == null) {
            throw new IllegalStateException("ConnectivityManager hasn't been initialized");
        }
    }

    /**
     * Remove all listeners who are listening for changes in
     * the connection state.
     */

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Add an object to a listener list to be notified of
     * changes in connection states.
     *
     * @param cl The object that will listen for connection changes
     */

    protected void addListener(ConnectivityListener cl) {
        // Listeners must not add or remove listeners inside a callback, because onReceive iterates
        // this list directly.
        listeners.add(cl);
    }

    /**
     * Detaches an already registered listener from our list
     * of ConnectivityListener(s).
     *
     * @param cl The object that will be notified of connection changes
     */

    protected void removeListener(ConnectivityListener cl) {
        listeners.remove(cl);
    }


    /**
     * Interface declares methods that are used by a
     * listener to receive notification of connectivity changes.
     */
    interface ConnectivityListener {

        /**
         * Called each time Wifi connectivity changes.
         *
         * @param isConnected true if connected
         */
        void onConnectivityChanged(boolean isConnected);


        /**
         * Called each time network connectivity changes.
         *
         * @param type        type of connection (wifi, etc), -1 if disconnected
         * @param isConnected true if connected
         */
        void onConnectivityChanged(boolean isConnected, int type);
    }

    /**
     * When receiving broadcast messages or intents within
     * the application this class is used to identify and
     * retrieve the data received.
     */
    class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The Wi-Fi broadcast only reports connections. A lost Wi-Fi link is reported from the
            // connectivity branch below.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (networkInfo != null && networkInfo.isConnected()) {
                    Logger.debug(LOG_TAG, "Wifi: connected to wifi");

                    for (ConnectivityListener cl : listeners) {
                        cl.onConnectivityChanged(true);
                    }
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                // A network that exists but is not connected counts as disconnected and reports
                // type -1.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                if (isConnected) {
                    for (ConnectivityListener cl : listeners) {
                        cl.onConnectivityChanged(true, activeNetwork.getType());
                    }
                } else {
                    for (ConnectivityListener cl : listeners) {
                        cl.onConnectivityChanged(false, -1);
                    }
                }

                // Fires on every connectivity change whose active network is not Wi-Fi, including
                // a switch to mobile data. Listeners can therefore get repeated false calls.
                if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                    Logger.debug(LOG_TAG, "Wifi: disconnected from wifi");

                    for (ConnectivityListener cl : listeners) {
                        cl.onConnectivityChanged(false);
                    }
                }
            }
        }
    }
}
