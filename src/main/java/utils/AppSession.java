/*
 * Keeps one process-wide handle on a private preferences file and writes, for each course, the id
 * of the item last opened there.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Per-device course state of the course player: the item of each course last opened. */
public class AppSession {

    private static final String PREFS_NAME = "app_session";
    /**
     * This prefix is joined to the course id, so course c1 is stored under lastAccessedItem_c1.
     */
    private static final String KEY_LAST_ITEM = "lastAccessedItem_";

    private static AppSession instance;

    private final SharedPreferences prefs;

    private AppSession(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context);
        }
        return instance;
    }

    public static AppSession get(Context context) {
        return getInstance(context);
    }

    public void setLastAccessedItem(String courseId, String itemId) {
        // apply writes to disk in the background, and a null itemId removes the course's entry.
        prefs.edit().putString(KEY_LAST_ITEM + courseId, itemId).apply();
    }
}
