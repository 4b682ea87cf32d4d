package com.misalix.fluxdm.engine

import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Spotify page reader: reads the tracks of a song, album or playlist link from
 * the JSON embedded in its public page.
 */
object Spotify {

    private const val DESKTOP_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/129.0.0.0 Safari/537.36"

    /** Hosts of Spotify web and share links. */
    private val HOST = Regex(
        """(^|\.)(open\.spotify\.com|play\.spotify\.com|spotify\.link|spotify\.app\.link)$""",
        RegexOption.IGNORE_CASE,
    )
    private val PATH = Regex("""/(track|album|playlist)/([A-Za-z0-9]{10,40})""")

    fun isSpotify(url: String): Boolean {
        if (url.startsWith("spotify:")) return true
        // A malformed URL or one with no host gives false instead of throwing; the host pattern
        // accepts the listed hosts and their subdomains only.
        return runCatching { HOST.containsMatchIn(URI(url).host.orEmpty()) }.getOrDefault(false)
    }

    /** Read a song, album or playlist into its tracks. */
    suspend fun fetch(http: OkHttpClient, rawUrl: String): SpotifyCollection = withContext(Dispatchers.IO) {
        var ref = rawUrl.trim()
        Regex("""^spotify:(track|album|playlist):([A-Za-z0-9]+)""").find(ref)?.let {
            ref = "https://open.spotify.com/${it.groupValues[1]}/${it.groupValues[2]}"
        }
        // Short/share links carry no id; follow them to the real page first.
        if (PATH.find(ref) == null) ref = finalUrl(http, ref)
        // Still no kind and id after following redirects means the link is of another kind.
        val m = PATH.find(ref)
            ?: error("That Spotify link isn't a song, album or playlist.")
        val kind = m.groupValues[1]
        val id = m.groupValues[2]

        // Try the embed page first.
        val fromEmbed = runCatching {
            parseEmbed(get(http, "https://open.spotify.com/embed/$kind/$id"), kind)
        }.getOrNull()
        // An embed read that yields no tracks falls through to the track-page fallback and
        // otherwise to the error.
        if (fromEmbed != null && fromEmbed.tracks.isNotEmpty()) return@withContext fromEmbed

        // Fallback for a track: the regular page's Open Graph tags name it.
        if (kind == "track") {
            runCatching { get(http, "https://open.spotify.com/track/$id") }.getOrNull()
                ?.let { parseTrackPage(it) }
                ?.let { return@withContext SpotifyCollection("track", it.title, listOf(it)) }
        }
        error("Couldn't read the songs from that Spotify link. Check the link opens in a browser, then try again.")
    }

    /** Spotify pages are Next.js apps: the whole state is one JSON blob. */
    fun parseEmbed(html: String, kind: String): SpotifyCollection? {
        val blob = Regex(
            """<script[^>]*id="__NEXT_DATA__"[^>]*>(.*?)</script>""",
            RegexOption.DOT_MATCHES_ALL,
        ).find(html)?.groupValues?.get(1) ?: return null
        val root = JSONObject(blob)
        val entity = path(root, "props", "pageProps", "state", "data", "entity")
            ?: findEntity(root) ?: return null

        val title = entity.text("name").ifBlank { entity.text("title") }
        val cover = bestCover(entity)

        val list = entity.optJSONArray("trackList")
        // A track link, or an entity without a usable trackList, is read as one song.
        if (kind == "track" || list == null || list.length() == 0) {
            // The entity itself is the song.
            val artist = artistNames(entity.optJSONArray("artists")).ifBlank { entity.text("subtitle") }
            if (title.isBlank()) return null
            val album = entity.text("albumName")
            return SpotifyCollection(
                "track", title,
                listOf(TrackMeta(title, artist, album, cover, entity.optLong("duration"))),
            )
        }

        // Album tracks take the album's own name and cover.
        val albumName = if (kind == "album") title else ""
        val tracks = ArrayList<TrackMeta>()
        for (i in 0 until list.length()) {
            val t = list.optJSONObject(i) ?: continue
            val name = t.text("title").ifBlank { t.text("name") }
            if (name.isBlank()) continue
            // Byline: the "subtitle" text, else the joined artist names.
            val byline = t.text("subtitle").ifBlank { artistNames(t.optJSONArray("artists")) }
            // Non-breaking spaces in the byline become ordinary spaces.
            tracks += TrackMeta(name, byline.replace('\u00A0', ' '), albumName,
                if (kind == "album") cover else null, t.optLong("duration"))
        }
        return SpotifyCollection(kind, title, tracks)
    }

    /** The unescaped content of the page's `<meta property="…">` tag, if any. */
    private fun meta(html: String, prop: String): String? =
        Regex("""<meta[^>]+property="$prop"[^>]+content="([^"]*)"""", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)?.unescape()

    /** A single track's normal page: og:title "Song", og:description "Artist · Album · Year". */
    fun parseTrackPage(html: String): TrackMeta? {
        val title = meta(html, "og:title") ?: return null
        if (title.isBlank()) return null
        // For example, "A · B · C" gives artist "A" and album "B"; a missing description leaves
        // both empty.
        val parts = meta(html, "og:description")?.split(" · ")?.map { it.trim() } ?: emptyList()
        return TrackMeta(
            title,
            parts.firstOrNull().orEmpty(),
            parts.getOrNull(1).orEmpty(),
            meta(html, "og:image"),
        )
    }

    private fun path(o: JSONObject, vararg keys: String): JSONObject? {
        var cur: JSONObject? = o
        // Stops at the first key that is missing or not an object, so any gap in the chain yields
        // null rather than a partial object.
        for (k in keys) cur = cur?.optJSONObject(k) ?: return null
        return cur
    }

    /** Deep search: the entity is the object that carries the track list. */
    private fun findEntity(o: Any?, depth: Int = 0): JSONObject? {
        // Caps the search at 12 levels so a deeply nested blob cannot recurse without bound.
        if (depth > 12) return null
        when (o) {
            is JSONObject -> {
                // The first object with a trackList, or one shaped like a single song (artists, a
                // name or title, and a duration), is taken as the entity.
                if (o.has("trackList") ||
                    (o.has("artists") && (o.has("name") || o.has("title")) && o.has("duration"))
                ) return o
                val keys = o.keys()
                while (keys.hasNext()) findEntity(o.opt(keys.next()), depth + 1)?.let { return it }
            }
            is JSONArray -> for (i in 0 until o.length()) findEntity(o.opt(i), depth + 1)?.let { return it }
        }
        return null
    }

    private fun artistNames(a: JSONArray?): String {
        if (a == null) return ""
        val names = ArrayList<String>()
        for (i in 0 until a.length()) {
            val name = a.optJSONObject(i)?.text("name").orEmpty()
            if (name.isNotBlank()) names += name
        }
        return names.joinToString(", ")
    }

    /** The widest cover image listed. */
    private fun bestCover(entity: JSONObject): String? {
        val sources = entity.optJSONObject("coverArt")?.optJSONArray("sources")
            ?: entity.optJSONObject("visualIdentity")?.optJSONArray("image")
            ?: return null
        var best: String? = null
        var bestW = -1
        for (i in 0 until sources.length()) {
            val s = sources.optJSONObject(i) ?: continue
            // Uses width, else maxWidth, else 0; because bestW starts at -1, an entry with no size
            // can still win when it is the only usable one.
            val w = s.optInt("width", s.optInt("maxWidth", 0))
            val url = s.text("url")
            // Only absolute http(s) URLs count, and on equal widths the earlier entry is kept.
            if (url.startsWith("http") && w > bestW) { bestW = w; best = url }
        }
        return best
    }

    /**
     * Guards against JSON null, which optString would otherwise turn into the text "null"; a
     * missing key also reads as "".
     */
    private fun JSONObject.text(k: String): String = if (isNull(k)) "" else optString(k)

    private fun String.unescape(): String = replace("&amp;", "&").replace("&quot;", "\"")
        .replace("&#x27;", "'").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")

    /** GET a page's HTML; a non-success answer raises HttpStatusException. */
    private suspend fun get(http: OkHttpClient, url: String): String {
        val req = Http.browserHeaders(
            Request.Builder().url(url), null, null, DESKTOP_UA,
        ).header("Accept-Language", "en").build()
        return http.fetch(req) { resp ->
            if (!resp.isSuccessful) throw HttpStatusException(resp.code, "Spotify answered ${resp.code}")
            // A response with no body reads as an empty page.
            resp.body?.string().orEmpty()
        }
    }

    /** Where a link lands after its redirects. */
    private suspend fun finalUrl(http: OkHttpClient, url: String): String {
        val req = Http.browserHeaders(
            Request.Builder().url(url), null, null, DESKTOP_UA,
        ).build()
        // The response's request is the last one in the redirect chain, so its URL is the landing
        // page.
        return http.fetch(req) { it.request.url.toString() }
    }
}
