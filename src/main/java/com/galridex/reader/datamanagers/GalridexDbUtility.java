package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the last "my courses" answer of each user, kept for offline use.
 */
public class GalridexDbUtility extends SQLiteOpenHelper {

    private static final String DB_NAME = "galridex.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_MY_COURSES = "my_courses";

    private static GalridexDbUtility instance;

    private GalridexDbUtility(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    private static synchronized SQLiteDatabase db(Context context) {
        if (instance == null) {
            instance = new GalridexDbUtility(context);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_MY_COURSES + " (user_id TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The stored "my courses" JSON of a user, or "" when none is stored. */
    public static String getMyCoursesJsonFromDb(String userId, Context context) {
        try (Cursor cursor = db(context).query(TABLE_MY_COURSES, new String[]{"json"}, "user_id = ?",
                new String[]{userId}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    public static void insertUpdateMyCoursesTable(String userId, Context context, String json) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("json", json);
        db(context).insertWithOnConflict(TABLE_MY_COURSES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
