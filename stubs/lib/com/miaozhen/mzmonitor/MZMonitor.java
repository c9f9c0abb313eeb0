// Stand-in for the MiaoZhen monitor library: it sends each tracking URL as a GET on a thread of
// its own, keeps the URLs that got no response, and sends those again on retryCachedRequests.
package com.miaozhen.mzmonitor;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MZMonitor {
    private static final String TAG = "MZMonitor";
    private static final List<String> cached = new ArrayList<>();

    public static void adTrack(Context context, String url) {
        send(url);
    }

    public static void retryCachedRequests(Context context) {
        List<String> urls;
        synchronized (cached) {
            urls = new ArrayList<>(cached);
            cached.clear();
        }
        for (String url : urls) {
            send(url);
        }
    }

    private static void send(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    Log.i(TAG, url + " " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    synchronized (cached) {
                        cached.add(url);
                    }
                }
            }
        }).start();
    }
}
