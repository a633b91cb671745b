package com.galridex.reader.utility;

import android.util.Log;

/** The newer screens' debug log. */
public final class AppLog {

    private AppLog() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
