package com.misalix.fluxdm.engine

import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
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
    fun browserHeaders(builder: Request.Builder, referrer: String?, cookies: String?, userAgent: String?): Request.Builder = with(builder) {
        header("User-Agent", userAgent?.takeIf { it.isNotBlank() } ?: DEFAULT_UA)
        header("Accept", "*/*")
        header("Accept-Encoding", "identity")  // raw bytes only, no transparent gzip
        if (!referrer.isNullOrBlank()) header("Referer", referrer)
        if (!cookies.isNullOrBlank()) header("Cookie", cookies)
        this
    }

    /** Total size from a "Content-Range: bytes 0-0/TOTAL" response, or -1. */
    fun totalFromContentRange(r: Response): Long =
        r.header("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: -1L

    fun hostOf(url: String): String = runCatching { URI(url).host }.getOrNull() ?: "the server"
}

/**
 * Runs [request] and hands the response to [block], closing it afterwards. Cancelling the caller
 * cancels the call, so a pause does not wait for a stalled read.
 */
suspend fun <T> OkHttpClient.fetch(request: Request, block: suspend (Response) -> T): T = coroutineScope {
    val call = newCall(request)
    val cancelOnStop = launch { try { awaitCancellation() } finally { call.cancel() } }
    try {
        withContext(Dispatchers.IO) { call.execute().use { block(it) } }
    } catch (e: IOException) {
        // The call cancelled above fails as a plain IOException; report it as the cancellation it is.
        ensureActive()
        throw e
    } finally {
        cancelOnStop.cancel()
    }
}
