/*
 * Merges a video file and an audio file into one MP4 without re-encoding. Each input gets its own
 * MediaExtractor, and only the first video track and the first audio track are selected. Both
 * track formats are added to a MediaMuxer before start(). Then every video sample is copied,
 * followed by every audio sample, and stop() is called. The finally block releases the muxer and
 * both extractors on success or failure.
 */
package com.misalix.fluxdm.engine

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/** Merges a video-only track and an audio-only track into one MP4 (stream copy, no re-encoding). */
object Muxer {

    fun join(video: File, audio: File, out: File) {
        val vEx = MediaExtractor()
        val aEx = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            // Inside the try, so a missing or unreadable file still releases both extractors.
            vEx.setDataSource(video.absolutePath)
            aEx.setDataSource(audio.absolutePath)
            // Any further video tracks in the file are ignored.
            val vTrack = (0 until vEx.trackCount).firstOrNull {
                vEx.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: throw IOException("The picture file has no video in it.")
            val aTrack = (0 until aEx.trackCount).firstOrNull {
                aEx.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("The sound file has no audio in it.")
            vEx.selectTrack(vTrack)
            aEx.selectTrack(aTrack)

            // Clears any earlier output so the muxer starts a fresh file; the result of delete()
            // is not checked.
            out.delete()
            muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val vOut = muxer.addTrack(vEx.getTrackFormat(vTrack))
            val aOut = muxer.addTrack(aEx.getTrackFormat(aTrack))
            // Tracks must all be added before start(), and samples can only be written after it.
            muxer.start()

            // All video samples are written before any audio sample.
            copy(vEx, muxer, vOut, vEx.getTrackFormat(vTrack))
            copy(aEx, muxer, aOut, aEx.getTrackFormat(aTrack))

            muxer.stop()
        } finally {
            // Wrapped in runCatching so a failing release still lets both extractors be released.
            runCatching { muxer?.release() }
            vEx.release(); aEx.release()
        }
    }

    private fun copy(ex: MediaExtractor, muxer: MediaMuxer, track: Int, format: MediaFormat) {
        // Uses the format's max input size with a floor of 1 MiB, so 300000 becomes 1048576;
        // without the key it uses 4 shl 20 = 4194304 bytes.
        val cap = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE).coerceAtLeast(1 shl 20) else 4 shl 20
        val buf = ByteBuffer.allocateDirect(cap)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = ex.readSampleData(buf, 0)
            // A negative size means the selected track has no more samples.
            if (size < 0) break
            info.offset = 0
            info.size = size
            info.presentationTimeUs = ex.sampleTime
            // Only the sync flag is carried over, as the muxer's key-frame flag; other sample
            // flags are dropped.
            info.flags = if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            muxer.writeSampleData(track, buf, info)
            ex.advance()
        }
    }
}
