/*
 * Describes one downloadable file by URL, target name, size and segment list, and round-trips it
 * through JSON so its segment progress can be restored.
 */
package com.misalix.fluxdm.engine

import org.json.JSONArray
import org.json.JSONObject

/** One file/part of an item — has its own URL, target name, and segment ranges. */
class FilePart(
    val url: String,
    val name: String,
    var total: Long = -1,
    var resumable: Boolean = false,
    val segments: MutableList<Segment> = mutableListOf(),
) {
    /**
     * Bytes fetched so far is the sum of the segments' done counts.
     */
    val done: Long get() = segments.sumOf { it.done }

    fun toJson(): JSONObject = JSONObject()
        .put("url", url).put("name", name).put("total", total).put("resumable", resumable)
        .put("segments", JSONArray().apply { segments.forEach { put(it.toJson()) } })

    companion object {
        fun fromJson(j: JSONObject): FilePart {
            val segs = mutableListOf<Segment>()
            j.optJSONArray("segments")?.let { a ->
                for (i in 0 until a.length()) segs.add(Segment.fromJson(a.getJSONObject(i)))
            }
            // getString throws if url or name is missing; an absent total restores as -1 and
            // absent segments as an empty list.
            return FilePart(
                url = j.getString("url"),
                name = j.getString("name"),
                total = j.optLong("total", -1),
                resumable = j.optBoolean("resumable"),
                segments = segs,
            )
        }
    }
}
