/*
 * Builds OkHttp calls on one static client: GET for a url, or POST with a JSON object as the body.
 * The asynchronous methods return the enqueued Call so that the caller can cancel it. send instead
 * executes the call itself, routes a network IOException to onFailure and owns the response.
 */
package com.core.adnsdk;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * HTTP requests on one shared OkHttp client. get and post are asynchronous, their results arriving
 * on OkHttp's threads; send runs on the calling thread and calls back before it returns.
 */
class HttpClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client for every call, so the connection pool and dispatcher threads are shared by all
     * requests.
     */
    private static final OkHttpClient client = new OkHttpClient();

    static Call get(Context context, String url, Callback callback) {
        Call call = newGet(url);
        call.enqueue(callback);
        return call;
    }

    /**
     * Blocks the calling thread until the response arrives, so it cannot be used on Android's main
     * thread.
     */
    static void send(Context context, String url, Callback callback) {
        Call call = newGet(url);
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            callback.onFailure(call, e);
            return;
        }
        // The response is closed here once onResponse returns, so the callback must read the body
        // inside onResponse. An IOException thrown while reading is logged, not rethrown.
        try {
            callback.onResponse(call, response);
        } catch (IOException e) {
            Logger.error("HttpClient", Utils.getStackTrace(e));
        } finally {
            response.close();
        }
    }

    private static Call newGet(String url) {
        return client.newCall(new Request.Builder().url(url).build());
    }

    static Call post(Context context, String url, JSONObject json, Callback callback) {
        RequestBody body = RequestBody.create(json.toString(), JSON);
        Call call = client.newCall(new Request.Builder().url(url).post(body).build());
        call.enqueue(callback);
        return call;
    }
}
