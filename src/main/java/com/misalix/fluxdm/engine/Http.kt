package com.misalix.fluxdm.engine

import java.net.URI
import okhttp3.Request
import okhttp3.Response

/** Shared header-building for native HTTP fetches. */
object Http {
    const val DEFAULT_UA = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/129.0.0.0 Mobile Safari/537.36"

    /**
     * Browser-grade request headers: browser UA, browser-ish Accept statics, and the capture
     * pipeline's Referer/Cookie — so the app downloads what the browser session was served.
     */
    fun Request.Builder.browserHeaders(referrer: String?, cookies: String?, userAgent: String?): Request.Builder {
        header("User-Agent", userAgent?.takeIf { it.isNotBlank() } ?: DEFAULT_UA)
        header("Accept", "*/*")
        header("Accept-Encoding", "identity")  // raw bytes only, no transparent gzip
        if (!referrer.isNullOrBlank()) header("Referer", referrer)
        if (!cookies.isNullOrBlank()) header("Cookie", cookies)
        return this
    }

    /** Total size from a "Content-Range: bytes 0-0/TOTAL" response, or -1. */
    fun totalFromContentRange(r: Response): Long =
        r.header("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: -1L

    fun hostOf(url: String): String = runCatching { URI(url).host }.getOrNull() ?: "the server"
}
