/*
 * Sorts browser request URLs into media entries and publishes them as a StateFlow list. onRequest
 * routes each URL: segmented MP4 requests on two CDN host families become adaptive tracks,
 * playlists become stream entries, and media extensions or a video mime_type make direct files.
 * Segment requests only record their host. After any change, publish rebuilds the whole list from
 * the track and file maps. The synchronized entry points guard this shared state, and the private
 * helpers run only inside them.
 */
package com.misalix.fluxdm.browser

import android.net.Uri
import com.misalix.fluxdm.engine.HostFix
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.util.Base64

/**
 * Watches what the browser requests and surfaces DOWNLOADABLE media as
 * entries — so you can grab a video before you ever hit play. Adaptive (DASH)
 * video+audio segments are captured and paired up.
 */
class MediaSniffer {

    /**
     * reset and publish replace this list with a new one, so collectors see each change as a fresh
     * value.
     */
    private val _found = MutableStateFlow<List<Sniffed>>(emptyList())
    val found: StateFlow<List<Sniffed>> = _found.asStateFlow()

    /**
     * Direct and stream entries are keyed by full URL, and insertion order drives the 40-entry
     * eviction in add.
     */
    private val files = LinkedHashMap<String, Sniffed>()
    // DASH tracks keyed by the file (path), so quality switches collapse to one.
    private data class Track(val url: String, val audio: Boolean, val videoId: String,
                             val height: Int, val bitrate: Long, val at: Long)
    private val captured = LinkedHashMap<String, Track>()
    /**
     * reset does not clear this set, so each host reaches HostFix.learn at most once per instance.
     */
    private val hosts = LinkedHashSet<String>()

    @Synchronized
    fun reset() { files.clear(); captured.clear(); _found.value = emptyList() }

    @Synchronized
    fun onRequest(raw: String) {
        // The prefix check admits both http and https and drops schemes such as data or blob
        // before parsing.
        if (!raw.startsWith("http")) return
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return
        val host = uri.host?.lowercase() ?: return
        val path = uri.path?.lowercase().orEmpty()

        // Skip the high-volume googlevideo.com CDN.
        if (host.endsWith("googlevideo.com")) return

        // --- Facebook / Instagram DASH ---
        if ((host.endsWith("fbcdn.net") || host.endsWith("cdninstagram.com")) && path.endsWith(".mp4") &&
            (uri.getQueryParameter("bytestart") != null || uri.getQueryParameter("efg") != null)) {
            noteHost(host)
            // A missing or undecodable efg gives an empty object, so the lookups below fall back
            // to blank or zero values.
            val info = efg(uri.getQueryParameter("efg"))
            val vt = info.optString("vencode_tag")
            // Dropping the byte-range parameters makes every segment of one file map to the same
            // URL.
            val clean = withoutParams(raw, "bytestart", "byteend")
            if (vt.contains("progressive", true)) { addFile(clean, "Video (picture and sound)"); return }
            val audio = vt.contains("audio", true)
            // The height comes from 3 or 4 digits before a p, so a tag containing 720p gives 720.
            // Audio tracks and tags with no match get 0.
            val height = if (audio) 0 else Regex("(\\d{3,4})p", RegexOption.IGNORE_CASE).find(vt)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // Later segments of the same path overwrite this entry and refresh its timestamp,
            // which keeps the group newest while requests arrive.
            captured[uri.path ?: clean] = Track(clean, audio,
                videoId = info.optString("video_id").ifBlank { info.optString("xpv_asset_id") }.ifBlank { "fb" },
                height = height, bitrate = info.optLong("bitrate"), at = System.currentTimeMillis())
            publish()
            return
        }

        // --- HLS/DASH segments: only the host is noted ---
        if (path.endsWith(".ts") || path.endsWith(".m4s") || (path.endsWith(".aac") && uri.getQueryParameter("range") != null)) {
            noteHost(host); return
        }
        // --- HLS/DASH playlists ---
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")) {
            noteHost(host); add(Sniffed(raw, Sniffed.Type.Stream, "Video stream (choose quality)")); return
        }
        // Ranged requests that matched none of the cases above are not listed as files.
        if (uri.getQueryParameter("range") != null || uri.getQueryParameter("bytestart") != null) return
        val ext = path.substringAfterLast('.', "")
        val mime = uri.getQueryParameter("mime_type").orEmpty()
        val isVideoMime = mime.startsWith("video_")
        if (ext in MEDIA_EXT || isVideoMime) {
            noteHost(host)
            val label = when { ext in AUDIO_EXT -> "Audio (${ext.uppercase()})"; isVideoMime -> "Video (MP4)"; else -> "Video (${ext.uppercase()})" }
            addFile(raw, label); return
        }
    }

    private fun addFile(url: String, label: String) = add(Sniffed(url, Sniffed.Type.File, label))

    private fun add(s: Sniffed) {
        if (files.containsKey(s.url)) return
        files[s.url] = s
        // Files are evicted oldest-inserted first. A repeated URL returns early above and keeps
        // its place.
        while (files.size > 40) files.remove(files.keys.first())
        publish()
    }

    private fun noteHost(h: String) { if (hosts.add(h)) HostFix.learn(listOf(h)) }

    /** Surface the newest captured adaptive set (when it has audio) plus direct files. */
    private fun publish() {
        val out = mutableListOf<Sniffed>()
        // Pick the group with the most recent capture.
        val newest = captured.values.groupBy { it.videoId }
            .maxByOrNull { it.value.maxOf { t -> t.at } }?.value
        if (newest != null) {
            // The highest-bitrate audio track is paired with every video height. A group with no
            // audio yet yields no captured entries.
            val audio = newest.filter { it.audio }.maxByOrNull { it.bitrate }
            if (audio != null) {
                // Sorting by height and then bitrate, both descending, lets distinctBy keep the
                // best bitrate per height. Tracks at 720p 2M, 720p 1M and 480p yield 720p 2M, then
                // 480p.
                val video = newest.filter { !it.audio }
                    .sortedWith(compareByDescending<Track> { it.height }.thenByDescending { it.bitrate })
                    .distinctBy { it.height }
                for (v in video) {
                    out += Sniffed(v.url, Sniffed.Type.Captured, if (v.height > 0) "Video ${v.height}p" else "Video", audio.url, v.height, v.at)
                }
            }
        }
        out.addAll(files.values.sortedByDescending { it.at })
        _found.value = out
    }

    /** Decodes the base64url-encoded efg parameter as JSON; empty object on failure. */
    private fun efg(v: String?): JSONObject {
        return try {
            if (v.isNullOrBlank()) return JSONObject()
            val b64 = v.replace('-', '+').replace('_', '/')
            // Padding is restored to a multiple of four, so a 10-character string gets two = signs
            // and a 12-character one gets none.
            val padded = b64 + "=".repeat((4 - b64.length % 4) % 4)
            JSONObject(String(Base64.getDecoder().decode(padded)))
        } catch (e: Exception) { JSONObject() }
    }

    private fun withoutParams(url: String, vararg names: String): String {
        val u = Uri.parse(url); val b = u.buildUpon().clearQuery()
        for (n in u.queryParameterNames) if (n !in names) for (value in u.getQueryParameters(n)) b.appendQueryParameter(n, value)
        return b.build().toString()
    }

    companion object {
        private val AUDIO_EXT = setOf("mp3", "m4a", "ogg", "oga", "opus", "wav", "flac")
        private val MEDIA_EXT = setOf("mp4", "webm", "m4v", "mov", "mkv", "3gp", "flv") + AUDIO_EXT
        /**
         * The script collects http media-element sources and resource URLs that match media
         * extensions or a video mime_type. It returns the last 200 as a JSON array string, or an
         * empty array on error.
         */
        const val PAGE_SCRIPT = """
(function(){
  try {
    var out = [];
    document.querySelectorAll('video, audio, video source, audio source').forEach(function(v){
      var s = v.currentSrc || v.src; if (s && s.indexOf('http') === 0) out.push(s);
    });
    (performance.getEntriesByType('resource') || []).forEach(function(e){
      var n = e.name || '';
      if (/\.(m3u8|mp4|webm|m4v|mov|mp3|m4a)(\?|$)/i.test(n) || /mime_type=video_/i.test(n)) out.push(n);
    });
    return JSON.stringify(out.slice(-200));
  } catch (e) { return '[]'; }
})();
"""
    }
}
