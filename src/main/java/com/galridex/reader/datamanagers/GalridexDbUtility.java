package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the last "my courses" answer of each user, kept for offline use, each
 * user's offline library ({"data": [book JSON, ...]} of the books downloaded on this device), and
 * the rows of books stored by older versions ("<bookId>_toc", "<bookId>_css", one per chapter).
 */
public class GalridexDbUtility extends SQLiteOpenHelper {

    private static final String DB_NAME = "galridex.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_MY_COURSES = "my_courses";
    private static final String TABLE_LIBRARY_BOOKS = "library_books";
    private static final String TABLE_BOOK_DATA = "book_data";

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
        db.execSQL("CREATE TABLE " + TABLE_LIBRARY_BOOKS + " (user_id TEXT PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_BOOK_DATA + " (data_key TEXT PRIMARY KEY, data TEXT NOT NULL)");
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

    /** The user's offline library JSON, or "" when none is stored. */
    public static String getLibraryBooksDataFromDb(String userId, Context context) {
        try (Cursor cursor = db(context).query(TABLE_LIBRARY_BOOKS, new String[]{"json"}, "user_id = ?",
                new String[]{userId}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /** Stores the user's offline library; the row id, or -1 on failure. */
    public static long insertUpdateLibraryBooksTable(String userId, Context context, String json) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("json", json);
        return db(context).insertWithOnConflict(TABLE_LIBRARY_BOOKS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The contents of a book stored by an older version ("<bookId>_toc" row), or "". */
    public static String loadBookTocFromDb(String bookId, Context context) {
        try (Cursor cursor = db(context).query(TABLE_BOOK_DATA, new String[]{"data"}, "data_key = ?",
                new String[]{bookId + "_toc"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    public static void deleteBookDataRow(String key, Context context) {
        db(context).delete(TABLE_BOOK_DATA, "data_key = ?", new String[]{key});
    }
}
