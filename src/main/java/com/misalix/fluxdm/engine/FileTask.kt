package com.misalix.fluxdm.engine

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads ONE file (one part). When the server accepts ranges it opens several
 * connections at once, one per piece of the file; otherwise it uses a single
 * connection.
 */
class FileTask(
    private val http: OkHttpClient,
    private val d: Download,
    private val part: FilePart,
    private val file: File,
    connections: Int,
    private val limiter: SpeedLimiter,
) {
    // How many connections this part is allowed to have.
    internal val maxConnections = AtomicInteger(connections.coerceIn(1, 32))

    // How many connections are open right now (this part only).
    private val active = AtomicInteger(0)

    companion object {
        const val MIN_SPLIT = 1L shl 20  // Smallest piece size: 1 MB.
        private const val MAX_RETRIES = 6
        private const val BUFFER = 64 * 1024
    }

    /** Runs until the whole file is downloaded. Throws if it fails. */
    suspend fun run() {
        // No size yet, or the file is gone while progress exists -> ask the server.
        if ((part.total <= 0 && part.segments.isEmpty()) || (!file.exists() && part.done > 0)) {
            probe()
        }
        if (part.resumable && part.total > 0) {
            runParts()
        } else {
            runOnePiece()
        }
        // Check it really came out full.
        if (part.total > 0 && file.length() != part.total) {
            throw IOException("The file came out ${formatBytes(file.length())} instead of ${formatBytes(part.total)}. Resume to try again.")
        }
    }

    /** Asks the server for the file size and whether it accepts ranges. */
    private suspend fun probe() {
        val req = Http.browserHeaders(Request.Builder().url(part.url), d.referrer, d.cookies, d.userAgent)
            .header("Range", "bytes=0-").build()
        http.fetch(req) { resp ->
            if (!resp.isSuccessful) throw HttpStatusException(resp.code, "Server answered ${resp.code}")
            synchronized(d.lock) {
                part.segments.clear()
                if (resp.code == 206) {
                    part.total = Http.totalFromContentRange(resp)
                    // Without a parseable Content-Range the size is unknown, so parallel pieces
                    // cannot be planned.
                    part.resumable = part.total > 0
                } else {
                    // Server ignored the range -> no download resume and/or unknown size.
                    part.total = resp.body?.contentLength()?.takeIf { it > 0 } ?: -1
                    part.resumable = false
                }
            }
        }
        // Pieces were just cleared, so old bytes on disk no longer match any progress record.
        if (file.exists()) file.delete()
    }

    /** Parallel mode: the file is split into pieces, a few workers download them. */
    private suspend fun runParts() {
        val total = part.total
        // Figure out the pieces (only when none exist yet).
        synchronized(d.lock) {
            if (part.segments.isEmpty()) {
                var n = maxConnections.get()
                // Ceiling division so each piece is at least 1 MB: a 2.5 MB file allows at most 3
                // pieces, and a file under 1 MB gets one.
                val maxParts = ((total + MIN_SPLIT - 1) / MIN_SPLIT).toInt()  // don't split < 1 MB
                n = n.coerceAtMost(maxParts).coerceAtLeast(1)
                val base = total / n
                for (i in 0 until n) {
                    // Every piece gets the same size and the last one takes the remainder:
                    // 10,000,000 bytes over 3 gives 0..3,333,332, 3,333,333..6,666,665 and
                    // 6,666,666..9,999,999.
                    val start = i * base
                    val end = if (i == n - 1) total - 1 else start + base - 1
                    part.segments.add(Segment(start, end))
                }
            }
            // On resume no worker holds a piece yet, so flags left over from a stopped run must
            // not block them.
            part.segments.forEach { it.active = false }
        }
        // Make sure the file on disk is the right size (for parallel writes).
        RandomAccessFile(file, "rw").use { if (it.length() != total) it.setLength(total) }

        coroutineScope {
            val workers = maxConnections.get()
            repeat(workers) { i ->
                launch {
                    // Small stagger so connections don't all open at the same millisecond.
                    delay(i * 120L)
                    // A worker whose index is not below the current limit exits, which is how a
                    // lowered limit shuts connections down.
                    while (isActive && i < maxConnections.get()) {
                        val seg = nextSegment() ?: return@launch
                        val ok = try {
                            fetchSegment(seg, i)
                        } catch (e: Throwable) {
                            // The piece is released on failure so that another worker can take it
                            // up.
                            synchronized(d.lock) { seg.active = false }
                            throw e
                        }
                        synchronized(d.lock) { seg.active = false }
                        if (!ok) return@launch  // asked to slow down: stop this worker
                    }
                }
            }
        }
        if (synchronized(d.lock) { part.segments.any { !it.complete } }) {
            throw IOException("Some parts of the file couldn't be downloaded. Resume to try again.")
        }
    }

    /** Picks the next piece to download: a free one, or cuts the biggest piece
     *  that is still being downloaded in half for an idle connection. */
    private fun nextSegment(): Segment? = synchronized(d.lock) {
        part.segments.firstOrNull { !it.active && !it.complete }?.let {
            it.active = true; return@synchronized it
        }
        val busy = part.segments.filter { it.active && !it.complete }
        // Stealing work: the busy piece with the most bytes left is split, e.g. position 0 and end
        // 9,999,999 give mid 5,000,000, the old piece ends at 4,999,999 and the new one starts at
        // 5,000,000.
        val big = busy.maxByOrNull { it.end - it.position } ?: return@synchronized null
        val remaining = big.end - big.position + 1
        // Below 2 MB left, one of the halves would be smaller than MIN_SPLIT.
        if (remaining < MIN_SPLIT * 2) return@synchronized null  // not worth splitting
        // Split it: give the second half to a new piece and a new worker.
        val mid = big.position + remaining / 2
        val tail = Segment(mid, big.end)
        tail.active = true
        big.end = mid - 1
        // Inserted right after the piece it came from, so pieces stay in file order.
        part.segments.add(part.segments.indexOf(big) + 1, tail)
        tail
    }

    /** Downloads one piece from where it left off, and writes it into the right
     *  place in the file. Returns false when the server pushed back and this
     *  worker should stop. */
    private suspend fun fetchSegment(seg: Segment, worker: Int): Boolean {
        var tries = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            val from = synchronized(d.lock) { if (seg.complete) return true else seg.position }
            // Another worker may shorten this piece at any moment, so the requested end can end up
            // past the real end.
            val until = synchronized(d.lock) { seg.end }
            try {
                val req = Http.browserHeaders(Request.Builder().url(part.url), d.referrer, d.cookies, d.userAgent)
                    .header("Range", "bytes=$from-$until").build()
                val openCount = active.incrementAndGet()
                synchronized(d.lock) { d.activeConnections = openCount }
                try {
                    http.fetch(req) { resp ->
                        when {
                            // A 200 carries the whole file from byte 0; writing it at this offset
                            // would corrupt the file, so runWithFallback switches to a single
                            // connection.
                            resp.code == 200 -> throw RangeTroubleException()  // this file won't do parallel
                            resp.code == 206 -> {}
                            else -> throw HttpStatusException(resp.code, "Server answered ${resp.code}")
                        }
                        val body = resp.body ?: throw IOException("Empty answer")
                        RandomAccessFile(file, "rw").use { raf ->
                            raf.seek(from)
                            val buf = ByteArray(BUFFER)
                            val input = body.byteStream()
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val n = input.read(buf)
                                if (n < 0) break
                                // Don't write past this piece's end (the server may have sent more).
                                val allowed = synchronized(d.lock) { (seg.end - seg.position + 1).coerceAtMost(n.toLong()) }.toInt()
                                // Zero or less when a split moved the end to or before the current
                                // position.
                                if (allowed <= 0) break
                                raf.write(buf, 0, allowed)
                                synchronized(d.lock) { seg.done += allowed }
                                limiter.consume(allowed)
                                // If the piece is done, stop reading from this connection.
                                if (allowed < n) break
                            }
                        }
                    }
                } finally {
                    val now = active.decrementAndGet()
                    synchronized(d.lock) { d.activeConnections = now }
                }
                if (synchronized(d.lock) { seg.complete }) return true
                // A connection that ended without a byte counts as a failed try.
                if (synchronized(d.lock) { seg.position } == from) throw IOException("The server stopped sending part of the file. Resume to try again.")

                // The connection made progress, so retries count from zero again.
                tries = 0
            } catch (e: CancellationException) {
                throw e
            } catch (e: RangeTroubleException) {
                throw e
            } catch (e: HttpStatusException) {
                // The server pushes back on many connections: drop to a single one.
                if (e.code in listOf(401, 403, 429, 503, 508, 509) && maxConnections.get() > 1) {
                    maxConnections.set(1)
                    if (worker > 0) return false
                    delay(1500)
                    continue
                }
                // 401 and 403 reach this line only when a single connection is already in use.
                if (e.code in listOf(401, 403, 404, 410)) throw e
                tries++
                if (tries > MAX_RETRIES) throw e
                // Backoff doubles from 2 s (tries 1) to 16 s (tries 4), then stays at 30 s; the
                // 7th failure in a row is thrown.
                delay((1000L shl tries).coerceAtMost(30_000))
            } catch (e: IOException) {
                tries++
                if (tries > MAX_RETRIES) throw e
                delay((1000L shl tries).coerceAtMost(30_000))
            }
        }
    }

    /** Single connection download, restarted from the beginning on every retry. */
    private suspend fun runOnePiece() {
        synchronized(d.lock) {
            part.segments.clear()
            part.segments.add(Segment(0, if (part.total > 0) part.total - 1 else -1))
        }
        val seg = part.segments[0]
        var tries = 0
        while (true) {
            try {
                if (file.exists()) file.delete()
                synchronized(d.lock) { seg.done = 0 }
                val req = Http.browserHeaders(Request.Builder().url(part.url), d.referrer, d.cookies, d.userAgent).build()
                synchronized(d.lock) { d.activeConnections = 1 }
                http.fetch(req) { resp ->
                    if (!resp.isSuccessful) throw HttpStatusException(resp.code, "Server answered ${resp.code}")
                    val body = resp.body ?: throw IOException("Empty answer")
                    BufferedOutputStream(FileOutputStream(file), BUFFER).use { out ->
                        val buf = ByteArray(BUFFER)
                        val input = body.byteStream()
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            synchronized(d.lock) { seg.done += n }
                            limiter.consume(n)
                        }
                    }
                }
                // If the total was unknown, now we know it.
                synchronized(d.lock) {
                    // With no known size, the byte count received becomes the size; an empty body
                    // gives total 0 and end -1.
                    if (part.total <= 0) { part.total = seg.done; seg.end = seg.done - 1 }
                    d.activeConnections = 0
                }
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpStatusException) {
                if (e.code in listOf(404, 410, 401, 403)) throw e
                tries++
                if (tries > MAX_RETRIES) throw e
                delay((1000L shl tries).coerceAtMost(30_000))
            } catch (e: IOException) {
                tries++
                if (tries > MAX_RETRIES) throw e
                delay((1000L shl tries).coerceAtMost(30_000))
            }
        }
    }

    /** Tries in parts. If the server doesn't allow ranges, switches to a single
     *  piece by itself. */
    suspend fun runWithFallback() {
        try {
            run()
        } catch (e: RangeTroubleException) {
            // Pieces from the parallel attempt and the pre-sized file are discarded so runOnePiece
            // starts from byte 0.
            synchronized(d.lock) { part.resumable = false; part.segments.clear() }
            if (file.exists()) file.delete()
            runOnePiece()
            // Check it really came out full, as run() does.
            if (part.total > 0 && file.length() != part.total) {
                throw IOException("The file came out ${formatBytes(file.length())} instead of ${formatBytes(part.total)}. Resume to try again.")
            }
        }
    }
}
