package com.galridex.reader.utility;

import android.util.Log;

/** The app's log: one tag per call. */
public class GalridexLogger {

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
