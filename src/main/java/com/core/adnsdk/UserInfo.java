/*
 * Holds a user's targeting data (gender, age, keywords and a custom map). send posts it as JSON to
 * the collector URL through HttpClient.post, together with fixed topic, flag and auth fields and a
 * device id. The advertising id is used when it is non-empty, otherwise the Android id; with
 * neither, no idName or idValue is sent.
 */
package com.core.adnsdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfo {
    private static final String TAG = "UserInfo";
    // The "adnsdk.collector" system property points the collector elsewhere.
    private static final String URL = System.getProperty("adnsdk.collector", "https://collector.example/incoming");

    private Context context;
    private Gender gender;
    private int age;
    private List<String> keywords;
    private HashMap<String, String> custom;


    public UserInfo(@NonNull Context context, @NonNull Gender gender, int age, @Nullable List<String> keywords) {
        this.context = context;
        // A null gender becomes OTHER here, while setGender stores whatever it is given.
        this.gender = gender != null ? gender : Gender.OTHER;
        this.age = age;
        this.keywords = keywords;

        // Starts as an empty map, so send writes {} unless setCustom(null) was called, in which
        // case it writes JSON null.
        this.custom = new HashMap<>();
    }

    public void setGender(@NonNull Gender gender) {
        this.gender = gender;
    }

    public Gender getGender() {
        return gender;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAge() {
        return age;
    }

    public void setKeywords(@Nullable List<String> keywords) {
        this.keywords = keywords;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setCustom(@Nullable HashMap<String, String> custom) {
        this.custom = custom;
    }

    public void send() {
        final JSONObject params = new JSONObject();
        String advertisingId = SDKController.getInstance(context).getDeviceInfo().getAdvertisingId();
        String androidId = SDKController.getInstance(context).getDeviceInfo().getAndroidId();

        // Any failure while filling params is swallowed, and the post still goes out with the
        // fields set before the failure.
        try {
            params.put("_topic", "adn");
            params.put("_flag", "adnetwork.userinfo.android");
            params.put("_auth", "any");
            if (!TextUtils.isEmpty(advertisingId)) {
                params.put("idName", "androidGoogleAdvertisingId");
                params.put("idValue", advertisingId);
            } else if (!TextUtils.isEmpty(androidId)) {
                params.put("idName", "androidId");
                params.put("idValue", androidId);
            }
            params.put("company", "examplecorp");
            params.put("gender", gender);
            params.put("age", age);

            // Construct JSONArray object from List<String>.
            JSONArray keywordsJsonArray = new JSONArray();
            // A null keyword list is sent as an empty array.
            if (keywords != null) {
                for (String keyword : keywords) {
                    keywordsJsonArray.put(keyword);
                }
            }
            params.put("keywords", keywordsJsonArray);

            if (custom != null) {
                params.put("custom", new JSONObject(custom));
            } else {
                params.put("custom", JSONObject.NULL);
            }
        } catch (Exception e) {
        }

        // Failures are ignored; a response is read in full and its body logged.
        HttpClient.post(context, URL, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.error(TAG, "response: " + response.body().string());
            }
        });
    }

    @Override
    public String toString() {
        return "UserInfo(" +
                "Gender = " + gender +
                ", age = " + age +
                ", keywords = " + (keywords != null ? keywords.toString() : "null") +
                ", custom = " + (custom != null ? custom.toString() : "null") +
                ")";
    }

    /**
     * toString gives the lowercase word, which is the form the user's gender takes in toString
     * output.
     */
    public enum Gender {
        MALE("male"),
        FEMALE("female"),
        OTHER("other");

        private final String gender;

        Gender(String gender) {
            this.gender = gender;
        }

        @Override
        public String toString() {
            return gender;
        }
    }

}
