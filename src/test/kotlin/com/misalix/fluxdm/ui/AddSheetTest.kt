/*
 * Composes AddSheet directly for an AddRequest and checks how it probes a link on a MockWebServer,
 * what it shows for the result or the error, and how it starts a download. serve installs one
 * answer for every request and starts the server, so it is called once per test, before the sheet
 * is shown. The sheet's callbacks store the started download id and the browser URL in fields that
 * the assertions read. Probing happens off the UI thread, so checks wait on the semantics tree for
 * up to 15 seconds, and tests that start a download remove it through app.downloads at the end.
 */
package com.misalix.fluxdm.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.engine.Kind
import com.misalix.fluxdm.ui.theme.FluxTheme
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The add sheet on a plain file link (behind the licence gate: the sheet is composed directly). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AddSheetTest {
    /** Effects resume on the main thread, as on a phone (the test's own dispatcher resumes them on any thread). */
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)
    private val app = ApplicationProvider.getApplicationContext<FluxApp>()
    private val server = MockWebServer()
    /**
     * The download id passed to onStarted; null until the sheet starts one.
     */
    private var started: String? = null
    /**
     * The URL passed to onOpenInBrowser.
     */
    private var browse: String? = null

    @After
    fun stop() = server.shutdown()

    /** Every request gets [response], so a download's own requests find the file too. */
    private fun serve(response: MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = response
        }
        // Started after the dispatcher is set, so the very first request already gets response.
        server.start()
    }

    private fun sheet(request: AddRequest) = compose.setContent {
        FluxTheme("light") {
            AddSheet(request, onDismiss = {}, onStarted = { started = it }, onOpenInBrowser = { browse = it })
        }
    }

    /**
     * Matches a substring in any node and waits up to 15 seconds for the text to appear.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun continueProbesAFileAndDownloadAddsIt() {
        // The Content-Range total of 3,000,000 is the size the sheet reports, not the 3000-byte
        // body: 3,000,000 / 1,048,576 ≈ 2.86, shown as 2.9 MB.
        serve(MockResponse().setResponseCode(206).setHeader("Content-Type", "video/mp4")
            .setHeader("Content-Range", "bytes 0-2999999/3000000").setBody(Buffer().write(ByteArray(3000))))
        sheet(AddRequest())
        // Continue stays disabled until a link has been typed.
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        compose.onNodeWithText("Link").performTextInput(server.url("/clips/holiday.mp4").toString())
        compose.onNodeWithText("Continue").assertIsEnabled().performClick()
        waitForText("can pause and resume")
        compose.onNodeWithText("2.9 MB · can pause and resume · Video").assertExists()
        compose.onNodeWithText("holiday.mp4").assertExists()
        compose.onNodeWithText("As it is (MP4)").assertExists()
        compose.onNodeWithText("MP3 audio · 320 kbps").assertExists()
        // Narrowed to a clickable node, so only the button labelled Download is pressed.
        compose.onNode(hasText("Download") and hasClickAction()).performClick()
        val d = app.downloads.get(started!!)!!
        assertEquals(listOf("holiday.mp4", Kind.File, 3_000_000L), listOf(d.fileName, d.kind, d.totalBytes))
        // Removes the download so it does not outlive the test.
        app.downloads.remove(d.id, false)
    }

    @Test
    fun badLinkShowsTheProblemWithTryAgainAndTheBrowser() {
        serve(MockResponse().setResponseCode(404))
        val url = server.url("/old/file.zip").toString()
        sheet(AddRequest(url))
        // A 404 maps to this exact sentence.
        waitForText("The link has expired or the file is gone (404).")
        compose.onNodeWithText("Try again").assertExists()
        compose.onNodeWithText("Open in browser").performClick()
        assertEquals(url, browse)
    }

    @Test
    fun goDuringACheckStartsItAgainWithoutAProblem() {
        // Headers are held back for one second, so the first check is still running when Go is
        // pressed.
        serve(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-4/5").setBody("notes")
            .setHeadersDelay(1, TimeUnit.SECONDS))
        sheet(AddRequest(server.url("/notes.txt").toString()))
        // Waits until the first check's request has reached the server.
        compose.waitUntil(15_000) { server.requestCount == 1 }
        // Pressing Go on the Link field during the check starts it again.
        compose.onNodeWithText("Link").performImeAction()
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Try again") or hasText("can pause and resume", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        // Either outcome ends the wait. The restarted check must not show Try again, and two
        // requests prove the check really ran twice.
        compose.onNodeWithText("Try again").assertDoesNotExist()
        assertEquals(2, server.requestCount)
    }

    @Test
    fun autoStartRequestStartsAPlainFileAtOnce() {
        serve(MockResponse().setBody("notes"))
        // With autoStartFiles the sheet starts a plain file without a Download tap.
        sheet(AddRequest(server.url("/notes.txt").toString(), autoStartFiles = true))
        compose.waitUntil(15_000) { started != null }
        assertEquals("notes.txt", app.downloads.get(started!!)!!.fileName)
        // its job ends before the test does (Robolectric's MediaStore has no file to save it in)
        compose.waitUntil(15_000) { !app.downloads.hasActive }
        app.downloads.remove(started!!, false)
    }
}
