/*
 * Keeps the newest-first list of downloads, starts queued ones as coroutines up to the "max
 * active" setting, tracks their progress and saves the list to JSON. add, start and resumeAll mark
 * a download Queued and call schedule. schedule launches run for each download it can fit and
 * records the Job in jobs. run picks runFile, runCaptured or runSite by kind, publishes the
 * result, and in its finally block drops the job, saves and schedules again so a freed slot is
 * refilled. Every 200 ms tickLoop turns part byte counts into totals and smoothed speeds and
 * pushes them to ui. items is guarded by its own monitor, each Download's fields by d.lock.
 */
package com.misalix.fluxdm.engine

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import androidx.core.content.ContextCompat
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.service.DownloadService
import com.misalix.fluxdm.service.Notifier
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.math.exp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Request
import org.json.JSONArray

/**
 * The download engine: owns the list of downloads, decides which ones run
 * (respecting "max simultaneous"), runs them as coroutines, throttles their
 * speed, keeps the UI state up to date, and persists the list to disk so it
 * survives an app restart.
 */
class DownloadManager(internal val app: FluxApp) {

    /**
     * A SupervisorJob keeps one failing download from cancelling the other downloads or the
     * ticker, which share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Newest first, because add inserts at index 0. Change it only inside synchronized(items);
     * readers iterate a copy from snapshotItems.
     */
    private val items = mutableListOf<Download>()
    /**
     * Holds one Job per running download id. Its size is what schedule counts against maxActive.
     * Entries are removed by stopJob, or by run's finally only while they still point at that run.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    internal val limiter = SpeedLimiter()
    private val storeFile = File(app.filesDir, "downloads.json")

    private val _ui = MutableStateFlow<List<DownloadUi>>(emptyList())
    val ui: StateFlow<List<DownloadUi>> = _ui.asStateFlow()

    val probe = LinkProbe(app, app.http)

    /**
     * Set by changed() and cleared by the ticker once it has published, so a change made while
     * nothing is active still reaches the UI on the next tick.
     */
    @Volatile private var dirty = false

    /**
     * load runs before the first publishUi, so the first UI state already holds the saved list.
     */
    init {
        load()
        publishUi()
        scope.launch { tickLoop() }
        scope.launch {
            app.prefs.settings.collect(SettingsCollector(this@DownloadManager))
        }
        watchNetwork()
    }

    // ---- Public actions ----

    fun add(n: NewDownload, start: Boolean = true): String {
        // An mp3 request for a plain file goes through the yt-dlp path instead. For example, kind
        // File with format "mp3" becomes Site, keeps format "mp3", and its name gets the mp3
        // extension.
        val kind = if (n.kind == Kind.File && n.format == "mp3") Kind.Site else n.kind
        val name = if (n.format == "mp3") FileNames.withExtension(n.fileName, "mp3") else n.fileName
        val download = Download(
            url = n.url,
            fileName = FileNames.sanitize(name),
            category = Categories.fromFileName(name),
            kind = kind,
            status = if (start) Status.Queued else Status.Paused,
            totalBytes = n.totalBytes,
            referrer = n.referrer,
            cookies = n.cookies,
            userAgent = n.userAgent,
            format = if (kind != Kind.File) n.format else null,
            qualityLabel = n.qualityLabel,
            audioUrl = n.audioUrl,
            autoName = n.autoName,
            meta = n.meta,
        )
        // Only plain files get their part here. runCaptured builds the two parts for Captured
        // downloads, and Site downloads use none.
        if (kind == Kind.File) {
            download.parts.add(FilePart(n.url, "file.part", n.totalBytes, n.resumable))
        }
        // New entries go to the front; schedule reverses the list, so the oldest queued download
        // starts first.
        synchronized(items) { items.add(0, download) }
        changed()
        if (start) schedule()
        return download.id
    }

    /**
     * Does nothing for a download that is active or Done; restart turns Done into Paused first so
     * this call goes through.
     */
    fun start(id: String) {
        val d = find(id) ?: return
        if (d.isActive || d.status == Status.Done) return
        synchronized(d.lock) {
            d.status = Status.Queued
            d.error = null
            d.note = null
        }
        changed()
        schedule()
    }

    /**
     * Done and Failed keep their status, but any job is still cancelled. Setting Paused before
     * stopJob lets run's cancellation handler see it.
     */
    fun pause(id: String) {
        val d = find(id) ?: return
        synchronized(d.lock) {
            if (d.status != Status.Done && d.status != Status.Failed) d.status = Status.Paused
        }
        stopJob(d)
        changed()
    }

    /**
     * Queued entries are paused too, so schedule will not pick them up later.
     */
    fun pauseAll() {
        snapshotItems().filter { it.isActive || it.status == Status.Queued }
            .forEach { pause(it.id) }
    }

    fun resumeAll() {
        snapshotItems().filter { it.status == Status.Paused || it.status == Status.Failed }
            .forEach { start(it.id) }
    }

    /**
     * The cancel happens at once; the work directory and any saved file are deleted on the scope
     * 300 ms later.
     */
    fun remove(id: String, deleteFile: Boolean) {
        val d = find(id) ?: return
        stopJob(d)
        synchronized(items) { items.remove(d) }
        scope.launch {
            delay(300)
            workDir(d).deleteRecursively()
            if (deleteFile) Publisher.delete(app, d.savedUri)
        }
        Notifier.cancel(app, d)
        changed()
    }

    /**
     * Clears the segments, marks each part's total as unknown (-1) and zeroes the progress before
     * start queues the download again.
     */
    fun restart(id: String) {
        val d = find(id) ?: return
        stopJob(d)
        scope.launch {
            delay(300)
            workDir(d).deleteRecursively()
            synchronized(d.lock) {
                d.parts.forEach { it.segments.clear(); it.total = -1 }
                d.downloadedBytes = 0
                d.fraction = -1f
                // start() leaves a finished download alone; starting over fetches it again.
                if (d.status == Status.Done) d.status = Status.Paused
            }
            start(id)
        }
    }

    /**
     * Only removes the list entries; saved files and work directories are left as they are.
     */
    fun clearFinished() {
        synchronized(items) { items.removeAll { it.status == Status.Done } }
        changed()
    }

    fun get(id: String): DownloadUi? = find(id)?.snapshot()
    private fun find(id: String) = synchronized(items) { items.find { it.id == id } }
    private fun snapshotItems() = synchronized(items) { items.toList() }

    /**
     * Falls back to internal storage when getExternalFilesDir returns null.
     */
    fun workDir(d: Download) = File(app.getExternalFilesDir(null) ?: app.filesDir, "work/${d.id}")

    // ---- Scheduling ----

    /**
     * Finished jobs, settings changes and user actions all call this; one at a time, or two callers
     * could both start the same queued download.
     */
    @Synchronized
    internal fun schedule() {
        // Skips downloads that already have a job, so a repeat call never starts a second copy.
        val settings = app.prefs.current
        val candidates = snapshotItems().reversed()
            .filter { it.status == Status.Queued && !jobs.containsKey(it.id) }
        if (candidates.isEmpty()) return

        // On a metered or unknown network every candidate gets a note and none starts. The network
        // callback calls schedule again when capabilities change.
        if (settings.wifiOnly && isMetered()) {
            candidates.forEach { synchronized(it.lock) { it.note = "Waiting for Wi-Fi (Settings → Wi-Fi only)." } }
            changed()
            return
        }

        // For example, maxActive 3 with 1 job running gives 2 slots, so of 4 queued downloads the
        // two oldest start.
        var slots = settings.maxActive - jobs.size
        for (d in candidates) {
            if (slots <= 0) break
            synchronized(d.lock) { d.note = null }
            // Registered before it starts, so a job that ends at once still finds and drops its entry.
            scope.launch(start = CoroutineStart.LAZY) { run(d) }.also { jobs[d.id] = it }.start()
            slots--
        }
        // ensureService starts the foreground service only when jobs is not empty.
        ensureService()
    }

    /**
     * For Site downloads, YtDlp.cancel is also called with the id besides cancelling the
     * coroutine.
     */
    private fun stopJob(d: Download) {
        jobs.remove(d.id)?.cancel()
        if (d.kind == Kind.Site) YtDlp.cancel(d.id)
    }

    private suspend fun run(d: Download) {
        // The handlers below compare against this Job to decide whether this run still owns the
        // download.
        val me = coroutineContext[Job]
        synchronized(d.lock) { d.status = Status.Connecting; d.error = null }
        changed()
        try {
            // Each runner returns the finished file in the work directory and the name it should
            // be published under.
            val (file, finalName) = when (d.kind) {
                Kind.File -> runFile(d)
                Kind.Site -> runSite(d)
                Kind.Captured -> runCaptured(d)
            }
            val saved = withContext(Dispatchers.IO) {
                publishSaved(file, finalName)
            }
            // Reached only after publishing succeeds; after a failure or cancellation the work
            // directory stays on disk.
            workDir(d).deleteRecursively()
            synchronized(d.lock) {
                d.fileName = saved.name
                d.category = Categories.fromFileName(saved.name)
                d.savedUri = saved.uri.toString()
                d.savedPath = saved.path
                d.status = Status.Done
                d.finishedAt = System.currentTimeMillis()
                d.speed = 0.0
                d.activeConnections = 0
                // The ticker may not have counted the last bytes of the parts yet.
                if (d.kind != Kind.Site) d.downloadedBytes = d.parts.sumOf { it.done }
                // For example, a File with unknown total (0) and 5,000 bytes gets 5,000, and a
                // Captured download recorded as 4,000 but holding 5,000 gets 5,000. Larger known
                // totals are kept.
                if (d.totalBytes <= 0 || d.kind != Kind.File) d.totalBytes = d.downloadedBytes.coerceAtLeast(d.totalBytes)
            }
            Notifier.done(app, d)
        } catch (e: CancellationException) {
            // Paused, removed, or replaced. Only the job still in the
            // registry may mark a pause — otherwise a fresh task started
            // after Restart/Resume would be scribbled over with "Paused".
            if (runMine(d, me)) synchronized(d.lock) {
                // Queued means the user has already asked for a new start, so that status is left
                // alone.
                if (d.status != Status.Done && d.status != Status.Queued) d.status = Status.Paused
                d.speed = 0.0
                d.activeConnections = 0
            }
        } catch (e: Throwable) {
            // A run that has been superseded records no failure, so it cannot overwrite the state
            // of the newer run.
            if (runMine(d, me)) {
                Log.w("FluxDM", "Download failed: ${d.fileName}", e)
                synchronized(d.lock) {
                    d.status = Status.Failed
                    d.error = if (e is IOException) NetErrors.describe(e, d.url)
                    else (e.message ?: e.javaClass.simpleName)
                    d.speed = 0.0
                    d.activeConnections = 0
                }
                Notifier.failed(app, d)
            }
        } finally {
            // The two-argument remove drops the entry only if it still maps to this job, so a
            // replacement job for the same id stays registered.
            if (me != null) jobs.remove(d.id, me)
            changed()
            save()
            // Refills the slot this run has just given up.
            schedule()
        }
    }

    /** True when this coroutine still owns the download (not superseded). */
    private fun runMine(d: Download, me: Job?) = jobs[d.id].let { it == null || it === me }

    // ---- Plain file ----

    private suspend fun runFile(d: Download): Pair<File, String> {
        // Reuses the existing part, so its segments stay as they were; a part is created only if
        // the list is empty.
        val part = synchronized(d.lock) {
            d.parts.firstOrNull() ?: FilePart(d.url, "file.part").also { d.parts.add(it) }
        }
        val dir = workDir(d).apply { mkdirs() }
        val out = File(dir, part.name)
        synchronized(d.lock) { d.status = Status.Downloading }
        // The connection count is read once here, so a later settings change does not affect a
        // transfer that is already running.
        FileTask(app.http, d, part, out, app.prefs.current.connections, limiter).runWithFallback()
        return out to d.fileName
    }

    // ---- Captured video (separate video + audio) ----

    private suspend fun runCaptured(d: Download): Pair<File, String> {
        val dir = workDir(d).apply { mkdirs() }
        val (video, audio) = synchronized(d.lock) {
            // Any other part count is rebuilt as video then audio. A missing audioUrl throws, and
            // run records that as Failed with the message.
            if (d.parts.size < 2) {
                d.parts.clear()
                d.parts.add(FilePart(d.url, "video.part"))
                d.parts.add(FilePart(d.audioUrl ?: error("No sound link for this video."), "audio.part"))
            }
            d.parts[0] to d.parts[1]
        }
        synchronized(d.lock) { d.status = Status.Downloading }
        // The configured connections are split between the two tracks: 8 gives 4 each, and 1 gives
        // 0, raised to 1.
        val perPart = (app.prefs.current.connections / 2).coerceAtLeast(1)
        // Both tracks download side by side; either failing fails the whole job.
        runCapturedParts(video, audio, d, dir, perPart)
        // Merging is published before the join, which runs on the IO dispatcher.
        synchronized(d.lock) { d.status = Status.Merging }
        changed()
        val merged = File(dir, "joined.mp4")
        withContext(Dispatchers.IO) { joinCapturedStreams(dir, video, audio, merged) }
        return merged to FileNames.withExtension(d.fileName, "mp4")
    }

    // ---- Whole video/music site (yt-dlp) ----

    private suspend fun runSite(d: Download): Pair<File, String> {
        synchronized(d.lock) { d.status = Status.Downloading }
        changed()
        // Receives a fraction (negative when unknown), a total and the raw output line. For
        // example, a total of 10,000,000 with fraction 0.25 sets 2,500,000 downloaded bytes.
        // titleFromLine turns "Destination: /x/My Song.f137.mp4" into "My Song": it keeps the text
        // after the last '/', cuts the extension and then the ".f137" suffix.
        fun onProgress(fraction: Float, totalBytes: Long, line: String) {
            synchronized(d.lock) {
                if (totalBytes > 0) d.totalBytes = totalBytes
                if (fraction >= 0f) {
                    d.fraction = fraction
                    if (d.totalBytes > 0) d.downloadedBytes = (d.totalBytes * fraction).toLong()
                }
                // Post-processing lines switch the status to Merging, and a later "[download]"
                // line switches it back.
                if ("[Merger]" in line || "[ExtractAudio]" in line || "[VideoConvertor]" in line || "[FixupM3u8]" in line) {
                    d.status = Status.Merging
                } else if (line.startsWith("[download]")) {
                    d.status = Status.Downloading
                }
                // Unknown title up front: take it from yt-dlp's own
                // "Destination:" / "Merging formats into" line.
                if (d.autoName && d.meta == null) titleFromLine(line)?.let { title ->
                    d.fileName = FileNames.withExtension(
                        FileNames.sanitize(title), if (d.format == "mp3") "mp3" else "mp4",
                    )
                }
            }
        }
        // A cancellation is rethrown untouched so a pause never triggers an update. Only errors
        // that worthUpdating accepts get one update and a second attempt, and that attempt's
        // failure propagates to run.
        var produced = try {
            YtDlp.download(app, d, workDir(d), app.prefs.current.connections, ::onProgress)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!YtDlp.worthUpdating(e.message)) throw e
            // Refresh yt-dlp once and try again.
            synchronized(d.lock) {
                d.note = "Updating yt-dlp and trying again…"
                d.status = Status.Connecting
                d.fraction = -1f
            }
            changed()
            YtDlp.autoUpdate(app, LinkProbe.RETRY_UPDATE_AGE)
            synchronized(d.lock) {
                d.note = null
                d.status = Status.Downloading
            }
            YtDlp.download(app, d, workDir(d), app.prefs.current.connections, ::onProgress)
        }

        // Cover art + tags for MP3s that carry track metadata.
        d.meta?.let { meta ->
            if (produced.name.endsWith(".mp3", true)) runCatching {
                // If the cover fetch fails, art is null and tags are still written. A tagging
                // failure is only logged, and the download still completes.
                val art = meta.coverUrl?.let { runCatching { app.http.fetch(Request.Builder().url(it).build()) { response -> response.coverBytes() } }.getOrNull() }
                Id3.write(produced, meta.title, meta.artists, meta.album, art)
            }.onFailure { Log.w("FluxDM", "Couldn't tag ${d.fileName}", it) }
        }

        // Size comes from the produced file, replacing the estimates derived from the progress
        // fraction.
        synchronized(d.lock) {
            d.downloadedBytes = produced.length()
            d.totalBytes = produced.length()
        }
        // Otherwise FileNames.withExtension combines the queued name with the produced file's
        // extension, or with mp4 when extensionOf returns an empty string.
        return produced to (
            if (d.autoName && d.meta == null)
                // Name unknown at queue time: take yt-dlp's real one.
                FileNames.sanitize(produced.name)
            else FileNames.withExtension(d.fileName, FileNames.extensionOf(produced.name).ifEmpty { "mp4" })
        )
    }

    /** The file's title from a yt-dlp output line, or null if the line names none. */
    private fun titleFromLine(line: String): String? =
        Regex("(?:Destination: |Merging formats into \")(.+?)\"?$").find(line.trim())
            ?.groupValues?.get(1)
            ?.substringAfterLast('/')?.substringBeforeLast('.')
            ?.replace(Regex("\\.f\\d+[^.]*$"), "")
            ?.takeIf { it.isNotBlank() }

    // ---- Progress ticker ----

    private suspend fun tickLoop() {
        // Counts ticks with an active download, for the periodic save below.
        var sinceSave = 0
        while (scope.isActive) {
            delay(TICK_MS)
            val now = System.nanoTime()
            var anyActive = false
            for (d in snapshotItems()) {
                synchronized(d.lock) {
                    if (d.kind != Kind.Site) {
                        d.downloadedBytes = d.parts.sumOf { it.done }
                        val totals = d.parts.map { it.total }
                        // The total is replaced only when every part knows its size; an empty
                        // parts list leaves totalBytes untouched.
                        if (totals.all { it > 0 } && totals.isNotEmpty()) d.totalBytes = totals.sum()
                    }
                    if (d.isActive) {
                        anyActive = true
                        if (d.lastTick != 0L) {
                            // Elapsed time is in seconds, from nanoTime, so wall-clock changes do
                            // not affect it.
                            val dt = (now - d.lastTick) / 1e9
                            // Clamped at zero so a counter that drops, as after restart, never
                            // yields a negative speed.
                            val inst = (d.downloadedBytes - d.lastBytes).coerceAtLeast(0) / dt
                            // Exponential smoothing: at dt 0.2 s, alpha is about 0.125, so a jump
                            // from 0 to 1,000,000 B/s shows as about 125,000 after one tick.
                            val alpha = 1 - exp(-dt / 1.5) // ~1.5s smoothing
                            d.speed += (inst - d.speed) * alpha
                        }
                        d.lastBytes = d.downloadedBytes
                        d.lastTick = now
                    } else {
                        // Resetting lastTick makes the first tick after a resume only set a
                        // baseline, avoiding one huge dt.
                        d.lastTick = 0L
                    }
                }
            }
            // When nothing is active and nothing changed, no new list is published.
            if (anyActive || dirty) publishUi()
            dirty = false
            // With 15 ticks of 200 ms, an active download is saved about every 3 seconds.
            if (anyActive && ++sinceSave >= SAVE_EVERY_TICKS) {
                save()
                sinceSave = 0
            }
        }
    }

    /**
     * Publishes at once, and also marks the state dirty so the next tick publishes it again.
     */
    private fun changed() {
        dirty = true
        publishUi()
    }

    private fun publishUi() {
        _ui.value = snapshotItems().map { it.snapshot() }
    }

    // ---- Persistence ----

    private fun load() {
        // The return inside this inline lambda exits load. An entry that fails to parse is
        // dropped, and the rest still load.
        runCatching {
            if (!storeFile.exists()) return
            val arr = JSONArray(storeFile.readText())
            val loaded = (0 until arr.length()).mapNotNull { i ->
                runCatching { Download.fromJson(arr.getJSONObject(i)) }.getOrNull()
            }
            synchronized(items) { items.clear(); items.addAll(loaded) }
        }.onFailure { Log.w("FluxDM", "Couldn't read the download list", it) }
    }

    @Synchronized
    fun save() {
        // Synchronized so two saves never write the same .tmp file at once. The full list goes to
        // the temporary file first and is then renamed over the store.
        runCatching {
            val arr = JSONArray()
            snapshotItems().forEach { arr.put(it.toJson()) }
            val tmp = File(storeFile.path + ".tmp")
            tmp.writeText(arr.toString())
            tmp.renameTo(storeFile)
        }.onFailure { Log.w("FluxDM", "Couldn't save the download list", it) }
    }

    // ---- Service + network ----

    private fun ensureService() {
        // With no running jobs, no service is started.
        if (jobs.isEmpty()) return
        try {
            ContextCompat.startForegroundService(app, Intent(app, DownloadService::class.java))
        } catch (e: Exception) {
            Log.w("FluxDM", "Couldn't start the download service", e)
        }
    }

    val hasActive: Boolean get() = jobs.isNotEmpty()

    private fun isMetered(): Boolean {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network or no capabilities, the network counts as metered, so Wi-Fi-only
        // downloads wait.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return true
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun watchNetwork() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // runCatching swallows a failed registration; scheduling then depends only on the other
        // callers of schedule.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // onAvailable hands off to scheduleAfterDelay on the scope. onCapabilitiesChanged
                // calls schedule directly on the callback's thread.
                override fun onAvailable(network: Network) { scope.launch { scheduleAfterDelay() } }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { schedule() }
            })
        }
    }

    companion object {
        /**
         * The ticker period; it also sets the speed-smoothing step and the save interval.
         */
        private const val TICK_MS = 200L
        private const val SAVE_EVERY_TICKS = 15
    }
}
