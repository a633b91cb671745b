package com.galridex.reader.utility

import android.content.Context
import android.os.Environment
import com.galridex.applicationlevel.ApplicationLevel
import java.io.File
import java.util.Locale

/** Where downloaded courses are kept and unpacked, how much room is left there, and how many courses there are. */
object ZipExtractor {

    /** The app's download folder (".../Download"). */
    @JvmStatic
    fun getDownloadFolderPath(context: Context): String? =
        (context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: java.io.File(context.filesDir, Environment.DIRECTORY_DOWNLOADS)).absolutePath

    @JvmStatic
    fun getDownloadRoot(context: Context): String = getDownloadFolderPath(context)!!

    /** How many courses the session says are downloaded on this device. */
    @JvmStatic
    fun getUserCourseCount(session: SessionUtility): Int =
        session.getDownloadedCoursesIdList().split(",").count { it.isNotBlank() }

    /** Free bytes where the downloads are kept. */
    @JvmStatic
    fun freeSpaceOf(session: SessionUtility): Long {
        var dir: java.io.File? = java.io.File(session.getDownloadedBooksBasePath(""))
        while (dir != null && !dir.exists()) dir = dir.parentFile
        return dir?.usableSpace ?: 0L
    }

    /** A byte count for people: "512 B", "1.5 KB", "230.0 MB", "1.2 GB". */
    @JvmStatic
    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /** Free bytes where the downloads are kept (the nearest existing folder of the base path). */
    @JvmStatic
    fun getFreeSpace(): Long {
        val app = ApplicationLevel.getInstance() ?: return 0L
        var dir: File? = File(SessionUtility.getInstance(app).getDownloadedBooksBasePath(""))
        while (dir != null && !dir.exists()) dir = dir.parentFile
        return dir?.usableSpace ?: 0L
    }

    @JvmStatic
    fun getAvailableSpaceText(): String = formatSize(getFreeSpace())
}
