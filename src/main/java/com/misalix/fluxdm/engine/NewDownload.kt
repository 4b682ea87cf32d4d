/*
 * Holds the data needed to start one download: the URL and file name, optional request headers,
 * format details and a separate audio URL.
 */
package com.misalix.fluxdm.engine

data class NewDownload(
    val url: String,
    val fileName: String,
    val kind: Kind = Kind.File,
    val totalBytes: Long = -1L,
    val resumable: Boolean = false,
    val referrer: String? = null,
    val cookies: String? = null,
    val userAgent: String? = null,
    val format: String? = null,
    val qualityLabel: String? = null,
    val audioUrl: String? = null,
    val meta: TrackMeta? = null,
    val autoName: Boolean = false
)
