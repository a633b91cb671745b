/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here):
 * only the members the app calls. Events are kept in memory and sent nowhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
    }

    public static class Event {
        public static final String LEVEL_START = "level_start";
    }

    public static class Param {
        public static final String ITEM_NAME = "item_name";
    }
}
