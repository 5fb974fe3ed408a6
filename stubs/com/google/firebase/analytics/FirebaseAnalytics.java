// Stand-in for Firebase Analytics: nothing is sent anywhere; each event is written to Logcat.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    // log an event
    public void a(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "Event " + name + (params != null ? " " + params : ""));
    }
}
