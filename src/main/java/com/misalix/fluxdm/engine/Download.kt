/*
 * Holds one download's saved settings and progress next to live transfer figures that are never
 * written out. toJson and fromJson turn an entry into JSON and back. On save, connecting,
 * downloading and merging entries are stored as Paused, so they come back paused. snapshot builds
 * a DownloadUi from the current fields for display. Both toJson and snapshot read parts only while
 * holding lock.
 */
package com.misalix.fluxdm.engine

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A download entry: its persisted state plus live transfer telemetry. */
class Download(
    val id: String = UUID.randomUUID().toString(),
    var url: String,
    var fileName: String,
    var category: String,
    var kind: Kind,
    var status: Status = Status.Queued,
    var totalBytes: Long = -1,
    var downloadedBytes: Long = 0,
    var error: String? = null,
    var note: String? = null,
    var referrer: String? = null,
    var cookies: String? = null,
    var userAgent: String? = null,
    var format: String? = null,      // "mp3" means audio only
    var qualityLabel: String? = null,
    var audioUrl: String? = null,    // companion audio URL for separate-stream pairing
    val parts: MutableList<FilePart> = mutableListOf(),
    var savedUri: String? = null,
    var savedPath: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var finishedAt: Long = 0,
    var meta: TrackMeta? = null,     // audio tags, JSON-persisted
    var autoName: Boolean = false,
) {
    /**
     * Monitor held by toJson and snapshot while they read parts; code that changes parts from
     * another thread has to synchronize on it for those reads to be consistent.
     */
    val lock = Any()

    // Live (non-persisted) telemetry.
    @Transient var speed: Double = 0.0
    @Transient var lastBytes: Long = 0
    @Transient var lastTick: Long = 0
    @Transient var activeConnections = 0
    @Transient var fraction: Float = -1f

    /**
     * These three states are the ones toJson rewrites as Paused.
     */
    val isActive get() = status == Status.Connecting || status == Status.Downloading || status == Status.Merging
    /**
     * Exact, case-sensitive match, so "MP3" or null is not audio only.
     */
    val audioOnly get() = format == "mp3"

    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("id", id).put("url", url).put("fileName", fileName)
            .put("category", category)
            .put("kind", kind.name)
            .put("status", (if (isActive) Status.Paused else status).name) // active downloads are saved as paused
            .put("totalBytes", totalBytes).put("downloadedBytes", downloadedBytes)
            .putOpt("error", error).putOpt("note", note)
            .putOpt("referrer", referrer).putOpt("cookies", cookies).putOpt("userAgent", userAgent)
            .putOpt("format", format).putOpt("qualityLabel", qualityLabel).putOpt("audioUrl", audioUrl)
            .putOpt("savedUri", savedUri).putOpt("savedPath", savedPath)
            .put("createdAt", createdAt).put("finishedAt", finishedAt)
            .putOpt("meta", meta?.toJson())
            .put("autoName", autoName)
        val arr = JSONArray()
        // Walks parts under lock so that changes made under the same lock cannot interleave with
        // the copy.
        synchronized(lock) { parts.forEach { arr.put(it.toJson()) } }
        o.put("parts", arr)
        return o
    }

    fun snapshot(): DownloadUi {
        synchronized(lock) {
            // Non-File kinds always count as resumable. File kinds need every part resumable, and
            // an empty parts list also passes because all is true on an empty list.
            val resumable = kind != Kind.File || parts.all { it.resumable }
            val p = parts.firstOrNull()
            // Bars come only from the first part, and only when its total size is known (above
            // zero).
            val segs = if (p != null && p.total > 0)
                // Each segment becomes start/total and position/total, with position capped at
                // end+1: total 1000, start 500, end 999, position 1200 gives 0.5 to 1.0.
                p.segments.map { SegmentUi(it.start.toFloat() / p.total, it.position.coerceAtMost(it.end + 1).toFloat() / p.total) }
            else emptyList()
            return DownloadUi(
                id, url, fileName, category, kind, status, totalBytes, downloadedBytes, speed,
                error, note, qualityLabel, savedUri, savedPath, createdAt, finishedAt,
                activeConnections, resumable, segs, fraction,
            )
        }
    }

    companion object {
        fun fromJson(j: JSONObject): Download {
            // Absent keys and JSON nulls both come back as Kotlin null.
            fun str(k: String) = if (j.has(k) && !j.isNull(k)) j.getString(k) else null
            // id, url and fileName are required, and getString throws if they are missing. Unknown
            // kind or status names fall back to File or Paused, and a missing createdAt becomes
            // the load time.
            val dl = Download(
                id = j.getString("id"),
                url = j.getString("url"),
                fileName = j.getString("fileName"),
                category = j.optString("category", "Other"),
                kind = runCatching { Kind.valueOf(j.getString("kind")) }.getOrDefault(Kind.File),
                status = runCatching { Status.valueOf(j.getString("status")) }.getOrDefault(Status.Paused),
                totalBytes = j.optLong("totalBytes", -1),
                downloadedBytes = j.optLong("downloadedBytes", 0),
                error = str("error"), note = str("note"),
                referrer = str("referrer"), cookies = str("cookies"), userAgent = str("userAgent"),
                format = str("format"), qualityLabel = str("qualityLabel"), audioUrl = str("audioUrl"),
                savedUri = str("savedUri"), savedPath = str("savedPath"),
                createdAt = j.optLong("createdAt", System.currentTimeMillis()),
                finishedAt = j.optLong("finishedAt", 0),
                meta = j.optJSONObject("meta")?.let { TrackMeta.fromJson(it) },
                autoName = j.optBoolean("autoName", false),
            )
            // Parts are rebuilt in their stored order; with no array, the list stays empty.
            val arr = j.optJSONArray("parts")
            if (arr != null) for (i in 0 until arr.length()) dl.parts.add(FilePart.fromJson(arr.getJSONObject(i)))
            return dl
        }
    }
}
