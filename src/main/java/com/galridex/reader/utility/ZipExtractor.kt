package com.galridex.reader.utility

import android.content.Context
import android.os.Environment
import org.json.JSONArray

/** Where downloaded courses are unpacked, and how much room and how many courses there are. */
object ZipExtractor {

    /** The app's download folder (".../Download"). */
    @JvmStatic
    fun getDownloadFolderPath(context: Context): String? =
        (context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: java.io.File(context.filesDir, Environment.DIRECTORY_DOWNLOADS)).absolutePath

    @JvmStatic
    fun getDownloadRoot(context: Context): String = getDownloadFolderPath(context)!!

    /** How many courses the session says are downloaded. */
    @JvmStatic
    fun getUserCourseCount(session: SessionUtility): Int = try {
        JSONArray(session.getPreference("downloadedCourses").ifEmpty { "[]" }).length()
    } catch (e: Exception) {
        0
    }

    /** Free bytes where the downloads are kept. */
    @JvmStatic
    fun freeSpaceOf(session: SessionUtility): Long {
        var dir: java.io.File? = java.io.File(session.getDownloadedBooksBasePath(""))
        while (dir != null && !dir.exists()) dir = dir.parentFile
        return dir?.usableSpace ?: 0L
    }
}
