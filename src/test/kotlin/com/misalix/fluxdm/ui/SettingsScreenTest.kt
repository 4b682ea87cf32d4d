/*
 * Composes SettingsScreen the way the main screen does, with FluxTheme following the stored theme,
 * and records the theme colours, reported messages, offered updates and deactivation in fields.
 * tap waits for the nth node with a text and scrolls it into view before clicking, because rows
 * can sit below the visible area and some appear only after a background load. The tests check
 * that row taps reach Prefs, the rate limiter and the download queue, and cover licence
 * deactivation, the update check and the yt-dlp update row. Servers are reached through the
 * fluxdm.server system property, which a test sets to a local server.
 */
package com.misalix.fluxdm.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.Prefs
import com.misalix.fluxdm.Settings
import com.misalix.fluxdm.engine.NewDownload
import com.misalix.fluxdm.engine.Status
import com.misalix.fluxdm.engine.YtDlp
import com.misalix.fluxdm.standin.WebsiteStandIn
import com.misalix.fluxdm.ui.theme.Flux
import com.misalix.fluxdm.ui.theme.FluxColors
import com.misalix.fluxdm.ui.theme.FluxTheme
import com.misalix.fluxdm.update.UpdateInfo
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.measureTimeMillis
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<FluxApp>()
    private val server = MockWebServer()
    private val messages = mutableListOf<String>()
    private var update: UpdateInfo? = null
    private var deactivated = false
    /**
     * Assigned during composition from Flux.colors, so it reflects the theme that is currently
     * applied.
     */
    private lateinit var colors: FluxColors

    @After
    fun stop() = server.shutdown()

    /** As MainActivity shows it: the theme follows the setting. */
    private fun show() = compose.setContent {
        val s by app.prefs.settings.collectAsState()
        FluxTheme(s.theme) {
            colors = Flux.colors
            SettingsScreen({}, { update = it }, { deactivated = true }, { messages += it })
        }
    }

    /**
     * Waits up to 5 seconds until at least index + 1 nodes carry the text.
     */
    private fun tap(text: String, index: Int = 0) {
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > index }
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
    }

    @Test
    fun everyRowChangesTheSettingsAndTheLimiterAndThemeFollow() {
        show()
        // The default theme is light: its background luminance is above 0.5.
        assertTrue(colors.bg.luminance() > 0.5f)
        // One tap on each row; the want value below shows the outcome, with both toggles ending up
        // off.
        listOf("5", "16", "256 KB/s", "Wi-Fi only", "Ask before downloading", "Watch the clipboard", "720p", "Dark")
            .forEach { tap(it) }
        compose.waitForIdle()
        val want = Settings("dark", askBeforeStart = false, watchClipboard = false, wifiOnly = true, maxActive = 5,
            connections = 16, speedLimitKBps = 256, preferredHeight = 720)
        assertEquals(want, app.prefs.current)
        // A fresh Prefs reads the same values, so the settings were stored and not only kept in
        // memory.
        assertEquals(want, Prefs(app).current)
        assertEquals("720p", app.prefs.current.preferredLabel)
        assertTrue(colors.bg.luminance() < 0.1f)
        // 768 KB at 256 KB/s, of which at most one second is saved up: two seconds.
        val ms = measureTimeMillis { runBlocking { repeat(12) { app.downloads.limiter.consume(64 * 1024) } } }
        // The 1500 ms bound leaves half a second of slack below the two seconds worked out above.
        assertTrue("took $ms ms", ms >= 1_500)
    }

    @Test
    fun queuedDownloadsStartAsSoonAsWifiOnlyAndMaxActiveAllowThem() {
        val size = 2_500_000
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Parses "bytes=a-b" and answers exactly those b - a + 1 bytes with a 206. Every
                // request must carry a Range header, and 16 KB per second keeps each download
                // running through the test.
                val (a, b) = request.getHeader("Range")!!.removePrefix("bytes=").split('-').map { it.toInt() }
                return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $a-$b/$size")
                    .setBody(Buffer().write(ByteArray(b - a + 1))).throttleBody(16 * 1024, 1, TimeUnit.SECONDS)
            }
        }
        show()
        // The first "2" is the max-active row and the second is connections, as the later tap("2")
        // and the four-request count show.
        tap("1"); tap("2", 1); tap("Wi-Fi only")
        val ids = listOf("a.bin", "b.bin").map {
            app.downloads.add(NewDownload(server.url("/$it").toString(), it, totalBytes = size.toLong(), resumable = true))
        }
        fun status(i: Int) = app.downloads.get(ids[i])!!.status
        // While Wi-Fi only is on, the first download waits with this note.
        assertEquals("Waiting for Wi-Fi (Settings → Wi-Fi only).", app.downloads.get(ids[0])!!.note)
        tap("Wi-Fi only")
        // Turning Wi-Fi only off starts the first download; the second stays Queued because at
        // most one may be active.
        compose.waitUntil(5_000) { status(0) != Status.Queued }
        assertEquals(Status.Queued, status(1))
        tap("2")
        compose.waitUntil(5_000) { status(1) != Status.Queued }
        // Two connections each.
        compose.waitUntil(5_000) { server.requestCount == 4 }
        // Paused so the throttled transfers stop when the test ends.
        ids.forEach { app.downloads.pause(it) }
    }

    @Test
    fun licenceRowsDeactivateOnlyWithAKeyAndReportTheAnswer() {
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"invalid_key","message":"This license key isn't valid."}"""))
        server.start()
        // Points the app at the mock server.
        System.setProperty("fluxdm.server", server.url("/").toString())
        show()
        compose.onNodeWithText("Licensed to").assertDoesNotExist()
        compose.onNodeWithText("Open your account page").assertExists()
        fun deactivate() {
            tap("Deactivate this phone")
            compose.onNodeWithText("Deactivate this phone?").assertExists()
            compose.onNodeWithText("Deactivate").performClick()
        }
        deactivate()
        compose.waitUntil(5_000) { messages.isNotEmpty() }
        assertEquals(listOf("Not activated."), messages)
        // Without a stored key, no request is sent and the deactivated callback does not run.
        assertEquals(0, server.requestCount)
        assertFalse(deactivated)

        app.prefs.putString("license_key", "ABCD-EFGH-IJKL-MNOP") // a key only, never a token
        deactivate()
        compose.waitUntil(10_000) { messages.size == 2 }
        // The one enqueued 403 answered this request.
        val sent = server.takeRequest()
        assertEquals("/api/deactivate.php", sent.path)
        assertTrue(sent.body.readUtf8().contains("\"license_key\":\"ABCD-EFGH-IJKL-MNOP\""))
        // A refused key isn't bound here any more, so the phone counts as deactivated.
        assertEquals("This phone is deactivated. Your license can now be used on another phone.", messages[1])
        assertTrue(deactivated)
    }

    @Test
    fun checkForUpdatesReportsTheLatestVersionOrOffersTheNewerOne() {
        val latest = File(folder.root, "latest.json")
        // Rewrites latest.json with the given version_code; the assertions below expect 100 to
        // count as up to date and 101 as newer.
        fun publish(code: Int) = latest.writeText("""{"version":"2.1.0","version_code":$code,"apk":"FluxDM-2.1.0.apk"}""")
        // Serves folder.root at base, and the app's server property is pointed there.
        val website = WebsiteStandIn(folder.root).also { System.setProperty("fluxdm.server", it.base) }
        try {
            show()
            publish(100)
            tap("Check for updates")
            compose.waitUntil(10_000) { messages.isNotEmpty() }
            assertEquals(listOf("You have the latest version."), messages)
            publish(101)
            tap("Check for updates")
            compose.waitUntil(10_000) { update != null }
            assertEquals(101, update!!.versionCode)
            // The APK URL is base + "updates/" + the apk name from latest.json.
            assertEquals(website.base + "updates/FluxDM-2.1.0.apk", update!!.apkUrl)
        } finally {
            // Stopped even when an assertion fails.
            website.stop()
        }
    }

    @Test
    fun updateYtDlpRowReportsTheOutcomeAndTheVersion() {
        show()
        // The test requires a known version.
        val version = YtDlp.version(app)!!
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Version $version", substring = true).fetchSemanticsNodes().isNotEmpty() }
        tap("Update yt-dlp")
        // Sixty seconds, since the update may go to the network.
        compose.waitUntil(60_000) { messages.isNotEmpty() }
        // Offline, yt-dlp's own error is what comes back; online, the version it has.
        val said = messages.single()
        // Any of the three outcomes passes, so the test holds whether or not a network is
        // available.
        assertTrue(said, said.startsWith("yt-dlp couldn't be updated. ERROR:") || said.startsWith("yt-dlp updated") || version in said)
        compose.onNodeWithText("Update yt-dlp").assertExists()
    }
}
