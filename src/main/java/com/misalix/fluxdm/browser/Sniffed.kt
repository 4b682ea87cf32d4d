package com.misalix.fluxdm.browser

/** A sniffed download candidate for a web page. */
data class Sniffed(
    val url: String,
    val kind: Type,
    val label: String,
    val audioUrl: String? = null,  // companion audio URL for separate-stream pairing
    val height: Int = 0,           // video height (0 for non-video)
    val at: Long = System.currentTimeMillis(),
) {
    enum class Type { File, Stream, Captured }
}
