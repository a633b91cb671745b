package com.galridex.reader.utility

import com.galridex.applicationlevel.ApplicationLevel
import java.io.File
import java.util.Locale

/** Where downloaded courses are kept, and how much room is left there. */
object ZipExtractor {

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
