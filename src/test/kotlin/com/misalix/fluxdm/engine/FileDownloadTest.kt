/*
 * Exercises the plain file engine against a MockWebServer. The server's answer depends on two
 * volatile switches a test flips mid-run: mode selects ranged, whole, truncated, empty, missing or
 * slow-header replies, and slow throttles every body. Each test adds the same report.pdf URL with
 * add and polls its state with waitFor. It checks the bytes written to the Downloads output stream
 * and, through ranges, the Range headers the engine sent.
 */
package com.misalix.fluxdm.engine

import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.misalix.fluxdm.FluxApp
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The plain file engine: DownloadManager + FileTask + Publisher, against a local server. */
@RunWith(RobolectricTestRunner::class)
class FileDownloadTest {
    private val app = ApplicationProvider.getApplicationContext<FluxApp>()
    private val server = MockWebServer()
    /**
     * 3,500,000 seeded bytes, enough for four pieces of 875,000 bytes, as the range assertions
     * expect.
     */
    private val bytes = Random(1).nextBytes(3_500_000)
    private val saved = ByteArrayOutputStream()

    /**
     * "ranges": 206 for every range; "whole": 200 with the whole file; "probeOnly": 206 for the probe only;
     * "short": as "probeOnly", but the whole file ends early; "empty": 206 for every range, with no bytes.
     */
    @Volatile private var mode = "ranges"
    /**
     * When set, every body is throttled to 64 KiB per 100 ms, about 640 KiB/s, so a download is
     * still running when a test pauses or saves.
     */
    @Volatile private var slow = false

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // In "gone" mode everything gets 404 before any range is read.
                if (mode == "gone") return MockResponse().setResponseCode(404)
                val range = request.getHeader("Range")
                // The whole file with a 200 goes to requests without Range, to every request in
                // "whole", and in "probeOnly" and "short" to every range except the probe's
                // bytes=0-.
                val whole = range == null || mode == "whole" || (mode in listOf("probeOnly", "short") && range != "bytes=0-")
                // "short" sends only the first 1,000,000 bytes, in 64 KiB chunks, wherever the
                // whole file was asked for.
                if (whole && mode == "short") return MockResponse().setChunkedBody(Buffer().write(bytes, 0, 1_000_000), 65_536)
                val response = if (whole) MockResponse().setBody(Buffer().write(bytes)) else {
                    // Parses bytes=a-b. For the probe bytes=0-, b is empty, so to becomes the last
                    // index 3,499,999, and the reply is the whole file with Content-Range bytes
                    // 0-3499999/3500000.
                    val (a, b) = range!!.removePrefix("bytes=").split('-')
                    val from = a.toInt()
                    val to = b.toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
                    MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/${bytes.size}")
                        .setBody(Buffer().write(bytes, from, if (mode == "empty") 0 else to - from + 1))
                }
                // "slowProbe" holds every response's headers for 3 s, long enough to pause while
                // the download is still connecting.
                if (mode == "slowProbe") response.setHeadersDelay(3, TimeUnit.SECONDS)
                return if (slow) response.throttleBody(64 * 1024, 100, TimeUnit.MILLISECONDS) else response
            }
        }
        server.start()
        // The first three Downloads URIs all write into saved, since one test adds up to three
        // downloads; that test resets saved between them.
        for (n in 1..3) shadowOf(app.contentResolver).registerOutputStreamSupplier(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("$n").build()) { saved }
    }

    @After
    fun stop() = server.shutdown()

    private fun add(start: Boolean = true) = app.downloads.add(
        NewDownload(server.url("/files/report.pdf").toString(), "report.pdf"), start)

    /**
     * Each round idles the main looper so posted state changes apply, then polls every 50 ms for
     * up to 30 s. what names the awaited state in the error.
     */
    private fun waitFor(id: String, what: String = "", check: (DownloadUi) -> Boolean): DownloadUi {
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            val d = app.downloads.get(id)!!
            if (check(d)) return d
            Thread.sleep(50)
        }
        error("waiting for $what, still ${app.downloads.get(id)}")
    }

    /**
     * Takes every recorded request in arrival order. requestCount bounds the loop, so only
     * requests already recorded are read.
     */
    private fun ranges() = (1..server.requestCount).map { server.takeRequest().getHeader("Range") }

    @Test
    fun rangedDownloadUsesSeveralConnectionsAndIsSaved() {
        val d = waitFor(add(), "Done") { it.status == Status.Done }
        assertArrayEquals(bytes, saved.toByteArray())
        assertEquals("report.pdf", d.fileName)
        assertEquals("Documents", d.category)
        assertTrue(d.savedPath!!.endsWith("Download/FluxDM/Documents/report.pdf"))
        // The deleted URI is checked after a 1 s wait.
        app.downloads.remove(d.id, deleteFile = true)
        Thread.sleep(1000)
        assertEquals(listOf(Uri.parse(d.savedUri)), shadowOf(app.contentResolver).deletedUris)
        // a probe, then one connection per piece of at least 1 MiB (3.5 MB allows 4 of the 8 connections)
        assertEquals(listOf("bytes=0-", "bytes=0-874999", "bytes=875000-1749999", "bytes=1750000-2624999",
            "bytes=2625000-3499999"), ranges())
    }

    @Test
    fun serverWithoutRangesFallsBackToOneConnection() {
        mode = "whole"
        waitFor(add(), "Done") { it.status == Status.Done }
        assertArrayEquals(bytes, saved.toByteArray())
        // Two requests in all when the probe itself gets a 200.
        assertEquals(2, server.requestCount)
        // a 206 to the probe but 200s to the pieces: the file is fetched again over one connection
        mode = "probeOnly"
        saved.reset()
        waitFor(add(), "Done") { it.status == Status.Done }
        assertArrayEquals(bytes, saved.toByteArray())
        // that one connection ends early: the file is not full, so the download fails
        mode = "short"
        val short = waitFor(add(), "Failed") { it.status == Status.Failed }
        // 977 KB is the 1,000,000 bytes "short" sends divided by 1,024. 3.3 MB is 3,500,000
        // divided by 1,048,576, to one place.
        assertEquals("The file came out 977 KB instead of 3.3 MB. Resume to try again.", short.error)
    }

    @Test
    fun pieceThatEndsWithNothingIsTriedAgainAfterAWait() {
        mode = "empty"
        val id = add()
        val until = System.currentTimeMillis() + 10_000
        // Waits for the probe and four piece requests, then 500 ms more: a sixth request in that
        // time would mean an empty piece was retried at once.
        while (server.requestCount < 5 && System.currentTimeMillis() < until) Thread.sleep(50)
        Thread.sleep(500)
        // the probe and one request for each of the 4 pieces; their next tries wait 2 s
        assertEquals(5, server.requestCount)
        // Pausing stops the waiting retries before the test ends.
        app.downloads.pause(id)
    }

    @Test
    fun pauseWhileConnectingIsAPause() {
        mode = "slowProbe"
        val id = add()
        // One request means the probe is out, with its headers still held back.
        waitFor(id, "Connecting") { server.requestCount == 1 }
        app.downloads.pause(id)
        Thread.sleep(500)
        // Half a second after the pause, the download must read Paused.
        assertEquals(Status.Paused, app.downloads.get(id)!!.status)
    }

    @Test
    fun pauseThenResumeContinuesWhereItStopped() {
        slow = true
        val id = add()
        // Pauses after 300,000 bytes, which the throttle reaches well before the file ends.
        waitFor(id, "progress") { it.downloadedBytes > 300_000 }
        app.downloads.pause(id)
        val paused = waitFor(id, "Paused") { it.status == Status.Paused }
        assertTrue(paused.resumable)
        // Requests up to here belong to the first run; only later ones are checked.
        val before = server.requestCount
        slow = false
        app.downloads.start(id)
        waitFor(id, "Done") { it.status == Status.Done }
        assertArrayEquals(bytes, saved.toByteArray())
        // no new probe, and the pieces that had started pick up past their start
        val resumed = ranges().drop(before)
        // No bytes=0- means no second probe. A start that is not a multiple of 875,000 means a
        // piece resumed mid-way: bytes=1100000-1749999 gives 1,100,000 % 875,000 = 225,000.
        assertTrue(resumed.toString(), "bytes=0-" !in resumed &&
            resumed.any { it!!.removePrefix("bytes=").substringBefore('-').toLong() % 875_000 != 0L })
    }

    @Test
    fun missingFileFailsWithItsSentenceAndRestartStartsOver() {
        mode = "gone"
        val id = add()
        val failed = waitFor(id, "Failed") { it.status == Status.Failed }
        // The sentence must open the error; anything after it is not checked.
        assertTrue(failed.error!!, failed.error!!.startsWith("The link has expired or the file is gone (404)."))
        mode = "ranges"
        app.downloads.restart(id)
        waitFor(id, "Done") { it.status == Status.Done }
        assertArrayEquals(bytes, saved.toByteArray())
        // a finished download starts over too
        val before = server.requestCount
        app.downloads.restart(id)
        // A rising requestCount shows the second restart fetched the file again instead of keeping
        // the old Done.
        waitFor(id, "Done again") { it.status == Status.Done && server.requestCount > before }
    }

    @Test
    fun listSurvivesARestartWithActiveDownloadsPaused() {
        slow = true
        val id = add()
        val waiting = add(start = false)
        waitFor(id, "progress") { it.downloadedBytes > 100_000 }
        // Writes the list, so a new DownloadManager reads it as it would after a process restart.
        app.downloads.save()
        val again = DownloadManager(app).ui.value
        // The unstarted download, added second, comes first in the reloaded list. The active one
        // loads as Paused with its downloaded bytes kept.
        assertEquals(listOf(waiting, id), again.map { it.id })
        assertEquals(listOf(Status.Paused, Status.Paused), again.map { it.status })
        assertTrue(again[1].downloadedBytes > 0)
        // Pauses the still running original so it stops before the test ends.
        app.downloads.pause(id)
    }
}
