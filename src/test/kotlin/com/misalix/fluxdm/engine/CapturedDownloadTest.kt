/*
 * Runs a captured video-plus-audio download end to end. A mock server answers each track's
 * requests only once both tracks have asked. Robolectric's media extractor is told what each
 * downloaded part holds. A DownloadsCollection takes MediaStore's place, so the saved row and the
 * bytes written to its URI can be checked. The test adds the download unstarted, wires these fakes
 * to its id, then starts it and polls until Done.
 */
package com.misalix.fluxdm.engine

import android.content.ContentProvider
import android.content.ContentValues
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.misalix.fluxdm.FluxApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** A device's Downloads collection, which takes videos too (Robolectric's fake puts them only in DCIM, Movies, Pictures). */
class DownloadsCollection : ContentProvider() {
    /**
     * Every inserted ContentValues, in order; the test reads the single row to check its name,
     * MIME type and folder.
     */
    val rows = mutableListOf<ContentValues>()
    /**
     * Returns the collection URI plus the row's 1-based number, taken before the row is added. The
     * first insert gives .../1, the URI the test registers its output stream for. A null values
     * throws.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = uri.buildUpon().appendPath("${rows.size + 1}").build().also { rows += values!! }
    /**
     * Updates, queries and deletes change nothing here: update reports one row changed, query
     * returns no cursor and delete reports none.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri) = null
    override fun onCreate() = true
}

@RunWith(RobolectricTestRunner::class)
class CapturedDownloadTest {
    private val app = ApplicationProvider.getApplicationContext<FluxApp>()
    private val server = MockWebServer()
    /**
     * Seeded generators, so every run gets the same 300,000 and 90,000 bytes.
     */
    private val picture = Random(2).nextBytes(300_000)
    private val sound = Random(3).nextBytes(90_000)

    @After
    fun stop() = server.shutdown()

    /**
     * Each round runs pending main-looper work so posted updates land, then checks the status
     * every 50 ms for up to 20 s. The error shows the last state seen.
     */
    private fun waitFor(id: String, status: Status): DownloadUi {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            val d = app.downloads.get(id)!!
            if (d.status == status) return d
            Thread.sleep(50)
        }
        error("still ${app.downloads.get(id)}")
    }

    /** The device's extractor: the track that a downloaded part holds. */
    private fun track(id: String, part: String, format: MediaFormat, samples: ByteArray) = ShadowMediaExtractor.addTrack(
        DataSource.toDataSource(File(app.getExternalFilesDir(null) ?: app.filesDir, "work/$id/$part").absolutePath), format, samples)

    @Test
    fun bothTracksDownloadSideBySideAndAreJoinedIntoOneMp4() {
        val bothAsked = CountDownLatch(2)
        // Keys are the first three path characters, "/v/" or "/a/", so repeated requests for one
        // track count once toward the latch.
        val asked = ConcurrentHashMap.newKeySet<String>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Each track's requests wait for the other track's: one after the other fails.
                if (asked.add(request.path!!.take(3))) bothAsked.countDown()
                // Each request holds for up to 10 s until both prefixes have been seen. Tracks
                // fetched one after the other leave the first unanswered past that, and it gets a
                // 500.
                if (!bothAsked.await(10, TimeUnit.SECONDS)) return MockResponse().setResponseCode(500)
                return MockResponse().setBody(Buffer().write(if (request.path!!.startsWith("/v/")) picture else sound))
            }
        }
        server.start()
        // What the add sheet builds from a captured pair.
        val id = app.downloads.add(NewDownload(server.url("/v/clip_v.mp4").toString(), "Holiday clip.mp4", Kind.Captured,
            referrer = "https://videos.example/watch", qualityLabel = "720p", audioUrl = server.url("/a/clip_a.mp4").toString()), start = false)
        // Registered for work/<id>/video.part and audio.part, the files the download writes, so
        // the extractor reports these formats and samples for them.
        track(id, "video.part", MediaFormat.createVideoFormat("video/avc", 1280, 720), picture)
        track(id, "audio.part", MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2), sound)
        val store = DownloadsCollection().also { ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, it) }
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved)

        // The download was added with start = false, so the tracks and providers above are in
        // place before any byte is fetched.
        app.downloads.start(id)
        val d = waitFor(id, Status.Done)
        // The saved file must be the video samples followed by the audio samples, 390,000 bytes in
        // all, which totalBytes must match too.
        assertArrayEquals(picture + sound, saved.toByteArray())
        assertEquals("Holiday clip.mp4", d.fileName)
        val row = store.rows.single()
        assertEquals(listOf("Holiday clip.mp4", "video/mp4", "Download/FluxDM/Video"),
            listOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH).map(row::getAsString))
        assertEquals((picture.size + sound.size).toLong(), d.totalBytes)
        // Drains every recorded request; comparing as sets lets a repeated path count once.
        val paths = List(server.requestCount) { server.takeRequest().path }
        assertEquals(setOf("/v/clip_v.mp4", "/a/clip_a.mp4"), paths.toSet())
    }
}
