package com.misalix.fluxdm.engine

import java.util.Locale

/** 1536 gives "1.5 KB"; below 1 KB the bytes are counted. */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var i = 0
    while (value >= 1024 && i < units.size - 1) { value /= 1024; i++ }
    return String.format(Locale.US, if (value < 10) "%.1f %s" else "%.0f %s", value, units[i])
}

/** 3725 seconds gives "1 h 2 min", 125 gives "2 min 5 s". */
fun formatDuration(seconds: Long): String {
    val s = seconds.coerceAtLeast(0)
    return when {
        s >= 3600 -> "${s / 3600} h ${s % 3600 / 60} min"
        s >= 60 -> "${s / 60} min ${s % 60} s"
        else -> "$s s"
    }
}
