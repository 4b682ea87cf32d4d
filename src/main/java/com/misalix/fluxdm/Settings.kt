package com.misalix.fluxdm

/** What the Settings screen changes; the engine and the screens follow it. */
data class Settings(
    /** "system", "light" or "dark". */
    val theme: String = "system",
    val askBeforeStart: Boolean = true,
    val watchClipboard: Boolean = true,
    val wifiOnly: Boolean = false,
    val maxActive: Int = 3,
    val connections: Int = 8,
    /** 0 = no limit. */
    val speedLimitKBps: Int = 0,
    /** What "HQ Video" asks for; 0 = the best there is. */
    val preferredHeight: Int = 1080,
) {
    val preferredLabel: String get() = if (preferredHeight > 0) "${preferredHeight}p" else "best quality"
}
