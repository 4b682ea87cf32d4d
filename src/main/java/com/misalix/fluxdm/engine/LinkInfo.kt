package com.misalix.fluxdm.engine

/**
 * Information about a link: what it is, how big it is, and the available
 * format choices.
 */
data class LinkInfo(
    val url: String,
    val kind: Kind,
    val fileName: String,
    val title: String,
    /** -1 when unknown. */
    val size: Long = -1L,
    val mime: String? = null,
    val resumable: Boolean = false,
    val options: List<FormatOption> = emptyList(),
    val referrer: String? = null,
    val cookies: String? = null,
    val userAgent: String? = null,
    /** Separate audio stream URL. */
    val audioUrl: String? = null,
    val note: String? = null,
    val tracks: List<TrackMeta> = emptyList(),
)
