package com.misalix.fluxdm.engine

import org.json.JSONObject

/** A song read from Spotify: its tags, and the yt-dlp search its audio is downloaded through. */
data class TrackMeta(
    val title: String,
    val artists: String,
    val album: String,
    val coverUrl: String?,
    val durationMs: Long = 0,
) {
    val displayName: String get() = if (artists.isBlank()) title else "$artists - $title"

    /** yt-dlp's first YouTube search hit for the song. */
    val searchUrl: String get() = "ytsearch1:$displayName"

    fun toJson(): JSONObject = JSONObject()
        .put("title", title).put("artists", artists).put("album", album)
        .putOpt("coverUrl", coverUrl).put("durationMs", durationMs)

    companion object {
        fun fromJson(j: JSONObject) = TrackMeta(
            j.getString("title"), j.optString("artists"), j.optString("album"),
            if (j.isNull("coverUrl")) null else j.getString("coverUrl"), j.optLong("durationMs"),
        )
    }
}

/** A song, album or playlist and its tracks. */
data class SpotifyCollection(val kind: String, val name: String, val tracks: List<TrackMeta>)
