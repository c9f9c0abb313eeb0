// Stand-in for the comScore measurement library: it keeps the partners it is given and sends
// each tracked native view as a GET of the URL it is given.
package com.comscore;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Analytics {
    private static final String TAG = "comScore";
    private static final Configuration configuration = new Configuration();
    private static final Vce vce = new Vce();

    public static class Configuration {
        private final List<PartnerConfiguration> clients = new ArrayList<>();

        public void addClient(PartnerConfiguration client) {
            clients.add(client);
        }
    }

    public static class Vce {
        public void trackNativeView(View view, final String eventName, final String url, Map<String, String> labels) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        Log.i(TAG, eventName + " " + connection.getResponseCode());
                        connection.disconnect();
                    } catch (Exception e) {
                        Log.w(TAG, eventName + " failed: " + e);
                    }
                }
            }).start();
        }
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    /**
     * This only logs how many partners were added and starts or sends nothing, unlike comScore,
     * whose start begins the library's measurement.
     */
    public static void start(Context context) {
        Log.i(TAG, "started with " + configuration.clients.size() + " partner(s)");
    }

    public static Vce getSharedVceInstance(Context context) {
        return vce;
    }
}
