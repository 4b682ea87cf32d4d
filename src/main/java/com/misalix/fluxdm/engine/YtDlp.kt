package com.misalix.fluxdm.engine

import android.content.Context
import android.webkit.CookieManager
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Thin Kotlin facade over youtubedl-android (yt-dlp + FFmpeg).
 *
 * FFmpeg handles the video+audio merge and the conversion to MP3.
 */
object YtDlp {

    const val MP3 = "mp3"

    data class Probe(
        val title: String,
        val duration: Double,            // seconds, 0 = unknown
        val options: List<FormatOption>,
        val thumbnail: String?,
    )

    /**
     * Completes exactly once, by init, with success or the init failure; later awaits return at
     * once.
     */
    private val ready = CompletableDeferred<Unit>()
    private val updateLock = Mutex()
    /**
     * The (^|\.) prefix lets subdomains such as "m.youtube.com" match while rejecting
     * "myyoutube.com".
     */
    private val PAGE_HOSTS = Regex(
        "(^|\\.)(youtube\\.com|youtu\\.be|youtube-nocookie\\.com|" +
            "tiktok\\.com|facebook\\.com|fb\\.watch|fb\\.com|instagram\\.com|" +
            "twitter\\.com|x\\.com|vimeo\\.com|dailymotion\\.com|dai\\.ly|" +
            "reddit\\.com|redd\\.it|soundcloud\\.com|twitch\\.tv|bilibili\\.com|" +
            "pinterest\\.com|pin\\.it|threads\\.net|snapchat\\.com|likee\\.video|" +
            "ok\\.ru|vk\\.com|rumble\\.com|streamable\\.com|imgur\\.com|9gag\\.com|" +
            "bandcamp\\.com|mixcloud\\.com)$",
        RegexOption.IGNORE_CASE
    )

    /** Why init failed, if it did. Surfaced when a download is attempted. */
    @Volatile
    var initError: String? = null
        private set

    /**
     * Registers yt-dlp and FFmpeg. Downloads await it via [awaitReady].
     */
    fun init(context: Context) {
        try {
            YoutubeDL.getInstance().init(context)
            FFmpeg.getInstance().init(context)
            ready.complete(Unit)
        } catch (t: Throwable) {
            // Exceptions without a message fall back to the class name.
            initError = t.message ?: t.javaClass.simpleName
            ready.completeExceptionally(t)
        }
    }

    /** Waits for [init], throws a clean message if it failed. */
    private suspend fun awaitReady() {
        try {
            ready.await()
        } catch (t: Throwable) {
            throw IllegalStateException(
                "FluxDM's video downloader couldn't start on this phone ($initError)."
            )
        }
        // Wait for any running update to finish.
        updateLock.withLock { }
    }

    /** When yt-dlp was last updated (epoch ms), mirrored in the "ytdlpUpdated" preference. */
    @Volatile internal var lastUpdate = 0L

    suspend fun autoUpdate(context: Context, maxAgeMs: Long): String? = withContext(Dispatchers.IO) {
        // Nothing to update when init failed.
        try { ready.await() } catch (e: Throwable) { return@withContext null }
        val prefs = context.getSharedPreferences("fluxdm", Context.MODE_PRIVATE)
        // The preference is read only while the in-memory value is still zero.
        if (lastUpdate == 0L) lastUpdate = prefs.getLong("ytdlpUpdated", 0L)
        if (System.currentTimeMillis() - lastUpdate < maxAgeMs) return@withContext null
        // Recheck under the lock so concurrent callers run a single update.
        updateLock.withLock {
            // Another caller may have finished an update while this one waited for the lock.
            if (System.currentTimeMillis() - lastUpdate < maxAgeMs) return@withContext null
            // A failed update is swallowed and leaves lastUpdate untouched, so the next call tries
            // again; the caller then gets null.
            runCatching { updateNow(context) }.onSuccess {
                lastUpdate = System.currentTimeMillis()
                prefs.edit().putLong("ytdlpUpdated", lastUpdate).apply()
                it
            }.getOrNull()
        }
    }

    /** True when a failure is one that a yt-dlp update can plausibly fix.
     *  Sign-in, private-video, reachability and startup failures can't be fixed by updating. */
    fun worthUpdating(message: String?): Boolean {
        val m = message.orEmpty()
        // These substrings match the sentences built by explain and awaitReady, so rewording those
        // messages changes what this returns.
        return !m.contains("signed in", ignoreCase = true) &&
            !m.contains("Private video", ignoreCase = true) &&
            !m.contains("Couldn't reach the site", ignoreCase = true) &&
            !m.contains("couldn't start", ignoreCase = true) &&
            !m.contains("isn't available any more", ignoreCase = true)
    }

    /**
     * Could yt-dlp plausibly fetch streams from this host?
     */
    fun isVideoSite(url: String): Boolean =
        runCatching {
            // A malformed URL makes URI throw, which yields false; a URL without a host checks ""
            // and fails.
            val host = URI(url).host ?: ""
            PAGE_HOSTS.containsMatchIn(host)
        }.getOrDefault(false)

    fun isYouTube(url: String): Boolean =
        runCatching {
            val host = URI(url).host ?: ""
            Regex("(^|\\.)(youtube\\.com|youtu\\.be|youtube-nocookie\\.com)$", RegexOption.IGNORE_CASE)
                .containsMatchIn(host)
        }.getOrDefault(false)

    suspend fun probe(
        context: Context,
        url: String,
        referrer: String?,
        cookies: String?,
        userAgent: String?,
    ): Probe = withContext(Dispatchers.IO) {
        awaitReady()
        val req = YoutubeDLRequest(url).apply {
            addOption("--dump-single-json")
            addOption("--no-playlist")
            addOption("--no-warnings")
        }
        val cookieFile = applyHeaders(context, req, url, referrer, cookies, userAgent)
        val stdout = try {
            // The cookie file is deleted whether execute succeeds or fails.
            YoutubeDL.getInstance().execute(req).out
        } catch (e: Exception) {
            throw IllegalStateException(explain(e.message))
        } finally {
            cookieFile?.delete()
        }
        // yt-dlp dumps one JSON object; logs may precede it. Take the last line starting with "{".
        val json = stdout.trim().lines().last { it.startsWith("{") }
        parse(org.json.JSONObject(json))
    }

    /** JSONObject.optString returns the literal "null" for JSON null — guard every field. */
    private fun str(j: org.json.JSONObject, k: String): String =
        if (j.isNull(k)) "" else j.optString(k)

    private fun parse(root: org.json.JSONObject): Probe {
        val title = str(root, "title").ifBlank { "video" }
        // NaN durations become 0, the unknown marker.
        var duration = root.optDouble("duration", 0.0).let { if (it.isNaN()) 0.0 else it }

        data class Format(val height: Int, val video: Boolean, val audio: Boolean, val size: Long, val tbr: Double)

        val formats = buildList {
            val arr = root.optJSONArray("formats")
            if (arr != null) for (i in 0 until arr.length()) {
                val f = arr.getJSONObject(i)
                val vcodec = str(f, "vcodec")
                val acodec = str(f, "acodec")
                val height = f.optInt("height", 0)
                // A zero or missing filesize falls back to filesize_approx; if both are missing
                // the size is 0 and est uses the bitrate.
                val size = f.optLong("filesize", 0).takeIf { it > 0 } ?: f.optLong("filesize_approx", 0)
                // A format counts as video unless vcodec is "none" or both vcodec and height are
                // missing; a missing acodec still counts as audio.
                add(Format(height, vcodec != "none" && (height > 0 || vcodec.isNotEmpty()), acodec != "none", size,
                    f.optDouble("tbr", 0.0).let { t -> if (t.isNaN()) 0.0 else t }))
            }
        }
        // Negative durations are treated as unknown, which turns off the bitrate estimate in est.
        if (duration <= 0) duration = 0.0

        // Size estimate: prefer the reported filesize, then bitrate × duration.
        fun est(f: Format): Long = when {
            f.size > 0 -> f.size
            // tbr is in kbit/s, so bytes = tbr × 1000 / 8 × seconds; tbr 1000 over 60 s gives
            // 7,500,000.
            f.tbr > 0 && duration > 0 -> (f.tbr * 1000 / 8 * duration).toLong()
            else -> -1L
        }

        // Unknown sizes estimate to -1, so they lose to any format with a known size.
        val bestAudio = formats.filter { it.audio && !it.video }.maxByOrNull { est(it) }
        val heights = formats.filter { it.video && it.height > 0 }.map { it.height }.distinct().sortedDescending()
        val options = buildList {
            for (h in heights) {
                val f = formats.filter { it.video && it.height == h }.maxByOrNull { est(it) } ?: continue
                var size = est(f)
                // Video-only DASH streams carry no audio, they get muxed with the best audio.
                if (size > 0 && !f.audio && bestAudio != null) {
                    val a = est(bestAudio)
                    if (a > 0) size += a
                }
                add(FormatOption("h$h", "${h}p", size))
            }
            // When no format reported a height, a single "best" option stands in for the height
            // list.
            if (isEmpty()) add(
                FormatOption("best", "Best quality", formats.maxOfOrNull { est(it) } ?: -1)
            )
            // Estimate assumes the MP3 target below.
            add(FormatOption(MP3, "MP3 audio · 320 kbps",
                if (duration > 0) (duration * 320_000 / 8).toLong() else -1, true))
        }
        // A thumbnail is kept only if it starts with "http".
        val thumb = str(root, "thumbnail").takeIf { it.startsWith("http") }
        return Probe(title, duration, options, thumb)
    }

    /**
     * Downloads [d] into [workDir] and returns the produced file.
     * [onProgress] receives the fraction in 0..1 (-1 = indeterminate), the total size read
     * from the progress line (-1 when unknown) and the raw progress line.
     * The per-download id is registered so the process can be destroyed on pause/cancel.
     */
    suspend fun download(
        context: Context,
        d: Download,
        workDir: File,
        connections: Int,
        onProgress: (fraction: Float, totalBytes: Long, status: String) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        awaitReady()
        workDir.mkdirs()
        val req = YoutubeDLRequest(d.url).apply {
            addOption("--no-playlist")
            addOption("--no-mtime")
            addOption("--no-warnings")
            // %(title).100B caps the title at 100 bytes in the file name.
            addOption("-o", File(workDir, "%(title).100B.%(ext)s").absolutePath)
            // Values outside 1..16 are clamped; 0 becomes 1 and 32 becomes 16.
            addOption("--concurrent-fragments", connections.coerceIn(1, 16).toString())

            // A null format is treated as "best".
            when (val f = d.format ?: "best") {
                MP3 -> {
                    // Best audio-only stream, else the best combined format.
                    addOption("-f", "ba/b")
                    addOption("-x"); addOption("--audio-format", "mp3"); addOption("--audio-quality", "320K")
                }
                "best" -> {
                    addOption("-f", "bv*+ba/b")
                    addOption("--merge-output-format", "mp4")
                }
                else -> {
                    // "h720" gives 720; an id that isn't "h" plus a number gives 100000, so the
                    // height filters exclude nothing.
                    val h = f.removePrefix("h").toIntOrNull() ?: 100000
                    // Prefer an already-mp4 muxable stream, never grab above the target height.
                    addOption("-f", "bv*[height<=$h][ext=mp4]+ba[ext=m4a]/bv*[height<=$h]+ba/b[height<=$h]/bv*+ba/b")
                    addOption("--merge-output-format", "mp4")
                }
            }
        }
        val cookieFile = applyHeaders(context, req, d.url, d.referrer, d.cookies, d.userAgent)

        try {
            // Negative or NaN percentages are reported as indeterminate (-1).
            YoutubeDL.getInstance().execute(req, d.id, callback = { progress, _, line ->
                onProgress(progress.toFloat().let { p -> if (p >= 0f) p / 100f else -1f }, sizeFromLine(line), line)
            })
        } catch (e: CancellationException) {
            // A cancellation must escape as one.
            throw e
        } catch (e: Exception) {
            // A destroyed process surfaces as a plain failure; report it as a pause when the job is no longer active.
            if (!currentCoroutineContext().isActive) throw CancellationException("paused")
            throw IllegalStateException(explain(e.message))
        } finally {
            cookieFile?.delete()
        }

        finishedFile(workDir) ?: error("yt-dlp finished but no file came out.")
    }

    /**
     * The final file in the work dir, if any: the largest completed file, skipping partial
     * downloads, temporaries, metadata and per-format streams.
     */
    fun finishedFile(workDir: File): File? {
        // Per-format streams left behind by an unfinished merge: `.f<id>.ext` or
        // `.f<id>-Frag<n>.ext`. Also `.temp.ext` intermediates.
        val partialStream = Regex("\\.f\\d+[^.]*\\.[A-Za-z0-9]+$")
        // listFiles returns null for a missing directory, which yields null here.
        return workDir.listFiles()
            ?.filter { f ->
                f.isFile &&
                    !f.name.endsWith(".part") && !f.name.endsWith(".ytdl") &&
                    !f.name.contains(".temp.") &&
                    !f.name.endsWith(".json") && !f.name.endsWith(".txt") &&
                    !partialStream.containsMatchIn(f.name)
            }
            ?.maxByOrNull { it.length() }
    }

    fun cancel(id: String) {
        // Failures, such as an id with no running process, are ignored.
        runCatching { YoutubeDL.getInstance().destroyProcessById(id) }
    }

    suspend fun update(context: Context): String = withContext(Dispatchers.IO) {
        try {
            ready.await()
        } catch (t: Throwable) {
            throw IllegalStateException(
                "FluxDM's video downloader couldn't start on this phone ($initError)."
            )
        }
        updateLock.withLock {
            // Unlike autoUpdate, an update failure propagates to the caller and lastUpdate is not
            // advanced.
            updateNow(context).also {
                lastUpdate = System.currentTimeMillis()
                context.getSharedPreferences("fluxdm", Context.MODE_PRIVATE)
                    .edit().putLong("ytdlpUpdated", lastUpdate).apply()
            }
        }
    }

    private fun updateNow(context: Context): String {
        val status = YoutubeDL.getInstance().updateYoutubeDL(context)
        val version = runCatching { YoutubeDL.getInstance().version(context) }.getOrNull()
        val already = status?.name == "ALREADY_UP_TO_DATE"
        // Name the version either way.
        val suffix = if (version != null) " ($version)" else ""
        return if (already) "yt-dlp is already the latest version$suffix."
        else "yt-dlp updated${version?.let { " to $it" } ?: ""}."
    }

    fun version(context: Context): String? = runCatching { YoutubeDL.getInstance().version(context) }.getOrNull()

    // region mechanics

    /**
     * Applies UA, referer and cookies. Cookies are handed to yt-dlp as a Netscape cookie
     * file in the cache dir. Returns the temp file for the caller to delete.
     */
    private fun applyHeaders(
        context: Context,
        req: YoutubeDLRequest,
        url: String,
        referrer: String?,
        cookies: String?,
        userAgent: String?,
    ): File? {
        userAgent?.takeIf(String::isNotBlank)?.let { req.addOption("--user-agent", it) }
        referrer?.takeIf(String::isNotBlank)?.let { req.addOption("--referer", it) }

        // Without a parseable host, no cookie file is written, but the user agent and referer are
        // already applied.
        val host = runCatching { URI(url).host }.getOrNull() ?: return null
        // Captured cookies first, then the live cookie store.
        val liveCookies = runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()
        // If both sources are null the header is empty and no file is written.
        val header = listOfNotNull(cookies, liveCookies).joinToString("; ").trim()
        if (header.isBlank()) return null

        // YouTube cookies are scoped to ".youtube.com"; other sites to their host without "www." / "m.".
        val domain = if (isYouTube(url)) ".youtube.com" else ".${host.removePrefix("www.").removePrefix("m.")}"
        val dir = File(context.cacheDir, "cookies").apply { mkdirs() }
        // nanoTime in the name keeps concurrent requests from sharing a file.
        val file = File(dir, "c${System.nanoTime()}.txt")
        // Every cookie expires one hour from now.
        val exp = System.currentTimeMillis() / 1000 + 3600
        val sb = StringBuilder("# Netscape HTTP Cookie File\n")
        for (pair in header.split(';')) {
            val name = pair.substringBefore('=').trim()
            // A pair without "=" gets an empty value.
            val value = pair.substringAfter('=', "").trim()
            if (name.isEmpty()) continue
            // Fields: domain, include subdomains, path, secure-only, expiry, name, value. Secure
            // TRUE limits the cookies to https.
            sb.append("$domain\tTRUE\t/\tTRUE\t$exp\t$name\t$value\n")
        }
        file.writeText(sb.toString())
        req.addOption("--cookies", file.absolutePath)
        return file
    }

    /** Parse "of ~ 54.23MiB" / "of 1.2GiB" from a yt-dlp progress line. */
    private fun sizeFromLine(line: String): Long {
        val m = Regex("of\\s+~?\\s*([0-9.]+)\\s*([KMGT]?i?B)").find(line) ?: return -1
        val num = m.groupValues[1].toDoubleOrNull() ?: return -1
        // Uppercasing then dropping "I" folds "MiB" and "MB" into the same key, so decimal
        // suffixes also get binary multipliers; a bare "B" falls to 1.0.
        val unit = m.groupValues[2].uppercase().replace("I", "")
        val mult = when (unit) {
            "TB" -> 1099511627776.0; "GB" -> 1073741824.0; "MB" -> 1048576.0
            "KB" -> 1024.0; else -> 1.0
        }
        // For example, "of ~ 54.23MiB" gives 54.23 × 1048576 ≈ 56864276 bytes.
        return (num * mult).toLong()
    }

    /** Turn yt-dlp's wall of stderr into one sentence a person can act on. */
    fun explain(raw: String?): String {
        val text = raw.orEmpty()
        // The real message is the last line that carries ERROR:, not the whole dump.
        val err = text.lines().lastOrNull { "ERROR:" in it }?.substringAfter("ERROR:")?.trim()
            ?: text.trim().lines().lastOrNull()?.trim()
        // Checks run in order and the first match wins, so the sign-in cases take priority over
        // the network and 403 cases.
        return when {
            text.contains("Sign in to confirm", ignoreCase = true) || text.contains("not a bot", ignoreCase = true) ->
                "YouTube wants you signed in. Open YouTube in FluxDM's browser, sign in, then try again."
            text.contains("Private video", ignoreCase = true) || text.contains("login required", ignoreCase = true) ||
                text.contains("log in", ignoreCase = true) ->
                "This video needs you to be signed in. Open the site in FluxDM's browser, sign in, then try again."
            text.contains("Unsupported URL", ignoreCase = true) ->
                "FluxDM couldn't find a video at that address. Open the page in FluxDM's browser and play the video, then tap Download."
            text.contains("Unable to download webpage", ignoreCase = true) ||
                text.contains("Failed to resolve", ignoreCase = true) ||
                text.contains("Network is unreachable", ignoreCase = true) ->
                "Couldn't reach the site. Check your internet connection."
            text.contains("HTTP Error 403", ignoreCase = true) ->
                "The site refused the download (403). Try again in a minute, or update yt-dlp in Settings."
            text.contains("Requested format is not available", ignoreCase = true) ->
                "That quality isn't available any more. Pick another one."
            // Unrecognised errors are passed through, capped at 300 characters.
            !err.isNullOrBlank() -> err.take(300)
            else -> "The video couldn't be downloaded. Try updating yt-dlp in Settings."
        }
    }
    // endregion
}
