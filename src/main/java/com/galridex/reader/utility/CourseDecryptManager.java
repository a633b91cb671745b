package com.galridex.reader.utility;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Reads the files of a downloaded course: the JSON of one of its items is the file
 * "{id}.json" in the course's folder (a plain folder, or a storage-access tree for SD cards).
 * The last instance made is kept in sInstance for the media readers.
 */
public class CourseDecryptManager {

    public static CourseDecryptManager sInstance;

    private final String courseId;
    private final String coursePath;
    private final DocumentFile courseDir;
    private final Context context;

    private CourseDecryptManager(Context context, String courseId, String coursePath, DocumentFile courseDir) {
        this.context = context;
        this.courseId = courseId;
        this.coursePath = coursePath;
        this.courseDir = courseDir;
    }

    public static CourseDecryptManager getInstance(String courseId, String coursePath) {
        sInstance = new CourseDecryptManager(null, courseId, coursePath, null);
        return sInstance;
    }

    public static CourseDecryptManager getInstance(Context context, String courseId, DocumentFile courseDir) {
        sInstance = new CourseDecryptManager(context, courseId, null, courseDir);
        return sInstance;
    }

    /** The item's JSON, or "" when the course has no such file. */
    public String getJsonById(String id) {
        try {
            if (courseDir != null) {
                DocumentFile file = courseDir.findFile(id + ".json");
                if (file == null) {
                    return "";
                }
                Uri uri = file.getUri();
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
                }
            }
            File file = new File(coursePath, id + ".json");
            return file.isFile() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
