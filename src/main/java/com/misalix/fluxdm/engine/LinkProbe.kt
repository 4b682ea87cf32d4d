/*
 * Turns a pasted link into a LinkInfo describing what can be saved. probe normalises the URL, then
 * sends it down one of three paths: Spotify links go to spotify, video sites and .m3u/.m3u8 paths
 * go to site, and anything else gets one ranged GET whose headers supply the type, size and name.
 * If that response is an mpegurl stream or an HTML page, the fetch block yields null and the link
 * falls back to site. All network work runs on Dispatchers.IO.
 */
package com.misalix.fluxdm.engine

import android.content.Context
import android.webkit.MimeTypeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URI

/** Gets any link ready to save — direct files, playlists and video pages alike. */
class LinkProbe(private val context: Context, private val http: OkHttpClient) {

    suspend fun probe(
        rawUrl: String,
        referrer: String? = null,
        cookies: String? = null,
        userAgent: String? = null,
        title: String? = null,
    ): LinkInfo = withContext(Dispatchers.IO) {
        val url = HostFix.fix(rawUrl.trim())

        // Spotify is protected media — yt-dlp can't read it, so it gets its own path.
        if (Spotify.isSpotify(url)) return@withContext spotify(url)

        // Video pages and playlists go to yt-dlp; plain files are probed with a ranged request.
        if (YtDlp.isVideoSite(url) || isPlaylist(url)) {
            return@withContext site(url, referrer, cookies, userAgent, title)
        }

        val request = Http.browserHeaders(Request.Builder().url(url), referrer, cookies, userAgent)
            .header("Range", "bytes=0-")    // ask for resumable delivery
            .build()

        val file = http.fetch(request) { response ->
            if (!response.isSuccessful) throw HttpStatusException(response.code, "Server answered ${response.code}")

            // Keeps only the lower-cased media type, so "Video/MP4; charset=x" becomes
            // "video/mp4". A missing header gives an empty string.
            val mime = response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase().orEmpty()
            // Read after OkHttp has followed redirects, so the stored URL and the name derived
            // from it belong to the file actually served.
            val finalUrl = response.request.url.toString()
            if (mime.contains("mpegurl") || mime.startsWith("text/html")) return@fetch null    // streams and web pages are left to yt-dlp

            // A 206 means the range was honoured, so the total comes from Content-Range. Otherwise
            // Content-Length is used, with -1 meaning unknown. resumable needs both a 206 and a
            // positive total.
            val length = if (response.code == 206) Http.totalFromContentRange(response)
                         else response.body?.contentLength() ?: -1L
            var name = FileNames.fromContentDisposition(response.header("Content-Disposition"))
                ?: FileNames.fromUrl(finalUrl)
            // For example, "download" served as video/webm becomes "download.webm". An unmapped
            // type leaves the name unchanged.
            if (FileNames.extensionOf(name).isEmpty()) extensionFor(mime)?.let { name += ".$it" }

            val isMedia = mime.startsWith("video/") || mime.startsWith("audio/") ||
                    Categories.fromFileName(name).let { it == "Video" || it == "Music" }

            // Without a server-given name, the page's own title makes a better file name.
            if (isMedia && !title.isNullOrBlank() && response.header("Content-Disposition") == null) {
                // Keeps the served extension so the renamed file stays the same type. mp4 applies
                // only when the name had no extension.
                val keep = FileNames.extensionOf(name).ifEmpty { "mp4" }
                name = FileNames.fromTitle(title, keep)
            }

            // Non-media files get an empty option list. Media gets the file as served plus an MP3
            // conversion whose size is unknown (-1).
            val options = buildList {
                if (isMedia) {
                    add(FormatOption("file", "As it is (${FileNames.extensionOf(name).uppercase().ifEmpty { "file" }})", length))
                    add(FormatOption("mp3", "MP3 audio · 320 kbps", -1, audio = true))
                }
            }
            LinkInfo(
                url = finalUrl,
                kind = Kind.File,
                fileName = name,
                title = name.substringBeforeLast('.'),
                size = length,
                mime = mime,
                resumable = response.code == 206 && length > 0,
                options = options,
                referrer = referrer,
                cookies = cookies,
                userAgent = userAgent,
            )
        }

        file ?: site(url, referrer, cookies, userAgent, title)
    }

    private suspend fun site(
        url: String, referrer: String?, cookies: String?, userAgent: String?, title: String?,
    ): LinkInfo {
        val noVideo = "FluxDM couldn't find a video at that address."
        // This retries at most once. If the error looks fixable by a newer extractor, yt-dlp is
        // updated and probed again. Any other failure, or a second failure, surfaces as
        // IllegalStateException with the extractor's message or noVideo.
        val result = try {
            YtDlp.probe(context, url, referrer, cookies, userAgent)
        } catch (e: Exception) {
            // Pages change their players; a fresh extractor usually fixes it.
            if (!YtDlp.worthUpdating(e.message)) throw IllegalStateException(e.message ?: noVideo)
            YtDlp.autoUpdate(context, RETRY_UPDATE_AGE)
            try {
                YtDlp.probe(context, url, referrer, cookies, userAgent)
            } catch (retry: Exception) {
                throw IllegalStateException(retry.message ?: noVideo)
            }
        }
        // A playlist item is named after the page's own title, which is what you choose it by.
        val name = if (isPlaylist(url) && !title.isNullOrBlank()) {
            FileNames.fromTitle(title, "mp4")
        } else {
            // Titles are cut to 120 characters before sanitising, and the name ends in .mp4
            // whatever format is picked.
            FileNames.sanitize(result.title.take(120)) + ".mp4"
        }
        return LinkInfo(
            url = url,
            kind = Kind.Site,
            fileName = name,
            title = name.substringBeforeLast('.'),
            size = result.options.firstOrNull()?.size ?: -1L,
            referrer = referrer, cookies = cookies, userAgent = userAgent,
            options = result.options,
        )
    }

    private suspend fun spotify(url: String): LinkInfo {
        val collection = Spotify.fetch(http, url)
        // first() throws if the collection has no tracks. A single track is named as an .mp3; a
        // collection gets a name with no extension.
        val first = collection.tracks.first()
        val single = collection.tracks.size == 1
        val name = if (single) FileNames.sanitize(first.displayName) + ".mp3"
                   else FileNames.sanitize(collection.name.ifBlank { "Spotify" })
        // Estimates 40,000 bytes per second (320 kbps): a 200,000 ms track gives 200 × 40,000 =
        // 8,000,000 bytes. Tracks without a duration count as 8,000,000, and 1,999 ms truncates to
        // one second.
        val approx = collection.tracks.sumOf {
            if (it.durationMs > 0) it.durationMs / 1000 * 40_000L else 8_000_000L
        }
        return LinkInfo(
            url = url,
            kind = Kind.Site,
            fileName = name,
            title = if (single) first.displayName else collection.name,
            size = approx,
            options = listOf(
                FormatOption("mp3", "MP3 audio · 320 kbps", approx, audio = true),
            ),
            tracks = collection.tracks,
            note = "Spotify's own audio is protected, so each song is found on YouTube " +
                     "and saved with Spotify's title, artist and cover.",
        )
    }

    private fun extensionFor(mime: String): String? = when (mime) {
        "video/mp4" -> "mp4"; "video/webm" -> "webm"
        "audio/mpeg" -> "mp3"; "audio/mp4" -> "m4a"
        "application/pdf" -> "pdf"; "application/zip" -> "zip"
        "application/vnd.android.package-archive" -> "apk"
        else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
    }

    companion object {
        /** Maximum age of yt-dlp before a failed probe triggers an update. */
        const val RETRY_UPDATE_AGE = 10 * 60 * 1000L

        fun isPlaylist(url: String): Boolean {
            // Only the path is checked, case-insensitively, so "/live/INDEX.M3U8?token=1" counts.
            // A URL that URI cannot parse is not a playlist.
            val lower = runCatching { URI(url).path }.getOrNull().orEmpty().lowercase()
            return lower.endsWith(".m3u8") || lower.endsWith(".m3u")
        }
    }
}
