/*
 * Drives yt-dlp through the app against VideoPage's local site. It covers the add sheet's quality
 * list and an MP3 save, and a video download paused mid-way and resumed. It checks a page without
 * video failing with the explained message in both probe and download, and yt-dlp's self-update.
 * The download tests poll with finish and check the bytes written to the first Downloads URI.
 */
package com.misalix.fluxdm.engine

import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.ui.AddRequest
import com.misalix.fluxdm.ui.AddSheet
import com.misalix.fluxdm.ui.theme.FluxTheme
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YtDlpTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<FluxApp>()
    /**
     * Started per test instance; stop shuts it down after each test.
     */
    private val server = VideoPage.start()
    /**
     * Output for the first Downloads row; each test here saves at most one file.
     */
    private val saved = ByteArrayOutputStream().also {
        shadowOf(app.contentResolver).registerOutputStream(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), it)
    }
    /**
     * The sentence expected for a page without video: explain's wording for yt-dlp's Unsupported
     * URL error.
     */
    private val noVideo = YtDlp.explain("ERROR: Unsupported URL: x")

    @After
    fun stop() = server.shutdown()

    companion object {
        // Robolectric's fake MediaProvider refuses video/* under Download/, which Android's Downloads collection takes.
        @JvmStatic @BeforeClass
        fun plainResolver() { System.setProperty("robolectric.installFakeMediaProvider", "false") }

        // Clearing the property afterwards gives later test classes the fake provider again.
        @JvmStatic @AfterClass
        fun fakeResolver() { System.clearProperty("robolectric.installFakeMediaProvider") }
    }

    /** Polls until [id] ends Done, Failed or Paused, handing each state seen to [seen]. */
    private fun finish(id: String, seen: (DownloadUi) -> Unit = {}): DownloadUi {
        // Waits up to 60 s, idling the main looper and polling every 10 ms. Paused counts as an
        // end, so a pause made inside seen ends the wait.
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            val d = app.downloads.get(id)!!.also(seen)
            if (d.status == Status.Done || d.status == Status.Failed || d.status == Status.Paused) return d
            Thread.sleep(10)
        }
        error("still ${app.downloads.get(id)}")
    }

    @Test
    fun addSheetListsThePagesQualitiesAndSavesItsMp3() {
        var started: String? = null
        compose.setContent {
            FluxTheme("light") {
                AddSheet(AddRequest(server.url("/page.html").toString()), onDismiss = {}, onStarted = { started = it }, onOpenInBrowser = {})
            }
        }
        // Waits up to 30 s for the 240p option, read from the res of the page's first source; 144p
        // comes from the second.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("240p")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("144p").assertExists()
        compose.onNodeWithText("MP3 audio · 320 kbps").performClick()
        compose.onNode(hasText("Download") and hasClickAction()).performClick()
        // onStarted has handed over the new download's id by this point.
        val d = finish(started!!)
        assertEquals(d.error, Status.Done, d.status)
        assertEquals("My Clip (1).mp3", d.fileName)
        // ffmpeg's MP3 of the 2 s clip at 320 kbps.
        assertEquals("ID3", String(saved.toByteArray(), 0, 3))
        // 2 s at 320 kbps is 640,000 bits, or 80,000 bytes; more than 60,000 allows for a shorter
        // encode.
        assertTrue(saved.size() > 60_000)
    }

    @Test
    fun autoNamedVideoDownloadShowsProgressPausesResumesAndTakesYtDlpsName() {
        val url = server.url("/page.html").toString()
        val id = app.downloads.add(NewDownload(url, "video.mp4", kind = Kind.Site, format = "h240", autoName = true))
        var fraction = -1f
        // Pauses on the first state whose fraction lies strictly between 0 and 1, only once;
        // finish then returns at Paused.
        finish(id) { if (it.fraction > 0f && it.fraction < 1f && fraction < 0f) { fraction = it.fraction; app.downloads.pause(id) } }
        // Pause ends yt-dlp's run: Paused, not Failed, and no whole file after the time it takes.
        Thread.sleep(2000)
        assertEquals(Status.Paused, app.downloads.get(id)!!.status)
        // Sums every file under work/<id>. Less than the clip's size means the paused run did not
        // finish the file.
        val written = File(app.getExternalFilesDir(null) ?: app.filesDir, "work/$id").walk().filter { it.isFile }.sumOf { it.length() }
        assertTrue("$written", written < VideoPage.clip.size)
        app.downloads.start(id)
        val d = finish(id)
        assertEquals(d.error, Status.Done, d.status)
        assertTrue(fraction > 0f)
        assertEquals("My Clip (1).mp4", d.fileName)
        // After resuming, the saved file must match the served clip byte for byte.
        assertArrayEquals(VideoPage.clip, saved.toByteArray())
    }

    @Test
    fun pageYtDlpCantReadIsExplainedInProbeAndDownload() {
        val url = server.url("/plain.html").toString()
        // The probe must throw IllegalStateException carrying the explained message.
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { app.downloads.probe.probe(url) } }
        assertEquals(noVideo, e.message)
        val d = finish(app.downloads.add(NewDownload(url, "video.mp4", kind = Kind.Site)))
        assertEquals(Status.Failed, d.status)
        assertEquals(noVideo, d.error)
    }

    @Test
    fun updateRunsYtDlpsOwnUpdateAndReportsItsOutcome() {
        val version = YtDlp.version(app)!!
        // The version must start with four digits, two and two, separated by dots; anything may
        // follow.
        assertTrue(version, version.matches(Regex("""\d{4}\.\d\d\.\d\d.*""")))
        val prefs = app.getSharedPreferences("fluxdm", 0)
        // Either outcome passes. Success must name the version now installed and record
        // ytdlpUpdated. Failure must carry yt-dlp's ERROR: text and leave ytdlpUpdated at 0.
        runCatching { runBlocking { YtDlp.update(app) } }.fold(
            { assertTrue(it, it.contains(YtDlp.version(app)!!)); assertTrue(prefs.getLong("ytdlpUpdated", 0) > 0) },
            // Offline yt-dlp can't reach its releases: its own words come back, and no update is recorded.
            { assertTrue(it.message, it.message!!.contains("ERROR:")); assertEquals(0, prefs.getLong("ytdlpUpdated", 0)) },
        )
    }
}
