package com.misalix.fluxdm.engine

import org.json.JSONObject

/** One byte range of a part, `start..end` inclusive; `done` bytes of it are on disk. */
class Segment(val start: Long, var end: Long) {
    var done: Long = 0
    /** A worker holds it right now (not persisted). */
    var active: Boolean = false

    /** The next byte to fetch. */
    val position: Long get() = start + done
    val complete: Boolean get() = position > end

    fun toJson(): JSONObject = JSONObject().put("start", start).put("end", end).put("done", done)

    companion object {
        fun fromJson(j: JSONObject): Segment =
            Segment(j.getLong("start"), j.getLong("end")).apply { done = j.optLong("done") }
    }
}

/** A segment as fractions of the part, for drawing. */
data class SegmentUi(val from: Float, val to: Float)
