/*
 * Immutable value record for one format choice; size defaults to -1L.
 */
package com.misalix.fluxdm.engine

data class FormatOption(
    val id: String,
    val label: String,
    val size: Long = -1L,
    val audio: Boolean = false,
    val note: String? = null,
)
