package com.misalix.fluxdm.engine

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile

/**
 * Minimal ID3v2 writer for downloaded .mp3 files: embeds title / artist / album text frames
 * and an optional APIC cover image.
 *
 * Framing only — the audio frames themselves are copied verbatim; an existing leading ID3v2
 * tag is skipped first.  Text frames are UTF-16LE with a BOM.
 */
object Id3 {

    /** Rewrites `mp3` in place with a freshly built tag (existing tag replaced). */
    fun write(mp3: File, title: String, artist: String, album: String, cover: ByteArray?) {
        val frames = ByteArrayOutputStream()
        fun text(id: String, s: String) {
            if (s.isBlank()) return
            // encoding 01 (UTF-16) and a little-endian BOM ahead of the text
            val body = byteArrayOf(1, 0xFF.toByte(), 0xFE.toByte()) + s.toByteArray(Charsets.UTF_16LE)
            frames.frame(id, body)
        }
        text("TIT2", title)
        text("TPE1", artist)
        text("TALB", album)
        if (cover != null && cover.isNotEmpty()) {
            // APIC body: encoding($00 latin1) · mime\0 · picture type(03 front) · desc\0 · data
            val mime = if (cover.size > 3 && cover[0] == 0x89.toByte() && cover[1] == 'P'.code.toByte())
                "image/png" else "image/jpeg"
            val body = ByteArrayOutputStream().apply {
                write(0)
                write(mime.toByteArray(Charsets.UTF_8))
                write(0)
                write(3)
                write(0)
                write(cover)
            }
            frames.frame("APIC", body.toByteArray())
        }
        val body = frames.toByteArray()

        // header: "ID3" 03 00 flags=00, 4 bytes syncsafe size
        val header = "ID3".toByteArray(Charsets.US_ASCII) + byteArrayOf(3, 0, 0) +
            syncsafe(body.size)

        // stream old tag out, tag in — a full in-memory copy of an audio file is not OK
        val tagSize = existingTagSize(mp3)
        val tmp = File(mp3.path + ".tagging")
        tmp.outputStream().buffered().use { out ->
            out.write(header)
            out.write(body)
            RandomAccessFile(mp3, "r").use { input ->
                input.seek(tagSize)
                val buf = ByteArray(256 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
            }
        }
        if (!tmp.renameTo(mp3)) { tmp.copyTo(mp3, overwrite = true); tmp.delete() }
    }

    private fun ByteArrayOutputStream.frame(id: String, body: ByteArray) {
        write(id.toByteArray(Charsets.US_ASCII))
        val n = body.size
        write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
        write(byteArrayOf(0, 0))                                   // frame flags
        write(body)
    }

    private fun syncsafe(n: Int): ByteArray = byteArrayOf(
        ((n ushr 21) and 0x7f).toByte(), ((n ushr 14) and 0x7f).toByte(),
        ((n ushr 7) and 0x7f).toByte(), (n and 0x7f).toByte(),
    )

    /** Total byte length of a leading ID3v2 tag (0 if none) — header + body (+ footer in v2.4). */
    private fun existingTagSize(f: File): Long = RandomAccessFile(f, "r").use { input ->
        if (input.length() < 10L) return 0L
        val h = ByteArray(10)
        input.readFully(h)
        if (h[0] != 'I'.code.toByte() || h[1] != 'D'.code.toByte() || h[2] != '3'.code.toByte()) return 0L
        val size = ((h[6].toInt() and 0x7f) shl 21) or ((h[7].toInt() and 0x7f) shl 14) or
            ((h[8].toInt() and 0x7f) shl 7) or (h[9].toInt() and 0x7f)
        val hasFooter = h[5].toInt() and 0x10 != 0
        10L + size + if (hasFooter) 10L else 0L
    }
}
