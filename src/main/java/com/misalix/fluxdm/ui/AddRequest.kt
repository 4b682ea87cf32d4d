/*
 * Carries a URL and optional request details for adding a download. Every field has a default, so
 * callers set only what they have.
 */
package com.misalix.fluxdm.ui

import com.misalix.fluxdm.engine.LinkInfo

data class AddRequest(
    val url: String = "",
    val referrer: String? = null,
    val cookies: String? = null,
    val userAgent: String? = null,
    val title: String? = null,
    val preset: LinkInfo? = null,
    val preferred: String? = null,
    val autoStartFiles: Boolean = false,
)
