package com.core.adnsdk;

import android.content.Context;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Asynchronous HTTP requests on one shared OkHttp client; results arrive on OkHttp's threads.
 */
class HttpClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    static Call get(Context context, String url, Callback callback) {
        Call call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(callback);
        return call;
    }

    static Call post(Context context, String url, JSONObject json, Callback callback) {
        RequestBody body = RequestBody.create(json.toString(), JSON);
        Call call = client.newCall(new Request.Builder().url(url).post(body).build());
        call.enqueue(callback);
        return call;
    }
}
