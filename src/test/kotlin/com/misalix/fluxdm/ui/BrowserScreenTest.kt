/*
 * Exercises BrowserScreen against Robolectric's shadow WebView, calling its WebViewClient,
 * WebChromeClient and DownloadListener by hand in place of real page loads. open builds a fresh
 * BrowserState before composing, so state and web are usable only after it; visit pushes a history
 * entry and fires doUpdateVisitedHistory, the way a navigation would. The first test covers
 * address-bar input, the history buttons and the progress bar. The second feeds in intercepted
 * requests, the result of the page poll and a page download, then checks the AddRequest that each
 * Links entry hands to onDownload, which captured keeps.
 */
package com.misalix.fluxdm.ui

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.misalix.fluxdm.engine.Kind
import com.misalix.fluxdm.ui.theme.FluxTheme
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var state: BrowserState
    /**
     * A getter, so it always wraps the current state's WebView.
     */
    private val web get() = shadowOf(state.webView)
    private var captured: AddRequest? = null

    private fun open(start: String) {
        state = BrowserState(compose.activity)
        compose.setContent { FluxTheme("light") { BrowserScreen(state, start, onClose = {}, onDownload = { captured = it }) } }
        compose.waitForIdle()
    }

    /** The WebView's own step: a page that enters the history. */
    private fun visit(url: String) {
        web.pushEntryToHistory(url)
        web.webViewClient.doUpdateVisitedHistory(state.webView, url, false)
        compose.waitForIdle()
    }

    /**
     * A minimal GET subresource request with no headers, enough for shouldInterceptRequest to look
     * at its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun addressBarHistoryButtonsAndProgress() {
        open("https://start.example/")
        assertEquals("https://start.example/", web.lastLoadedUrl)
        val bar = compose.onNode(hasSetTextAction())
        bar.performTextReplacement("cats and dogs"); bar.performImeAction()
        // Words without a dot are turned into a search URL, with spaces encoded as %20.
        assertEquals("https://www.google.com/search?q=cats%20and%20dogs", web.lastLoadedUrl)
        bar.performTextReplacement("example.org/a"); bar.performImeAction()
        assertEquals("https://example.org/a", web.lastLoadedUrl)

        visit("https://example.org/a"); visit("https://example.org/b")
        bar.assertTextEquals("https://example.org/b")
        // Two nodes carry the Back description; the second one is pressed.
        compose.onAllNodesWithContentDescription("Back")[1].performClick()
        assertEquals(1, web.goBackInvocations)
        // Fired by hand after goBack, so the screen sees the changed history before Forward is
        // pressed.
        web.webViewClient.doUpdateVisitedHistory(state.webView, state.webView.url, false)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Forward").performClick()
        assertEquals(1, web.goForwardInvocations)
        compose.onNodeWithContentDescription("Reload").performClick()
        assertEquals(1, web.reloadInvocations)

        val progress = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        web.webChromeClient.onProgressChanged(state.webView, 45)
        // Progress 45 out of 100 appears as 0.45 on a 0..1 bar.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.45f, 0f..1f))).assertExists()
        web.webChromeClient.onProgressChanged(state.webView, 100)
        // At 100 no progress bar is left at all.
        compose.onNode(progress).assertDoesNotExist()
    }

    @Test
    fun sniffedMediaAndPageDownloadsReachTheAddSheet() {
        val page = "https://videos.example/watch?v=1"
        open(page)
        web.webViewClient.onPageStarted(state.webView, page, null)
        web.webChromeClient.onReceivedTitle(state.webView, "Holiday clip")
        // The cookie is set on the cdn host, so it travels with the cdn links below but not with
        // the page's own URL, which gets null.
        CookieManager.getInstance().setCookie("https://cdn.example", "sid=42")
        val ua = state.webView.settings.userAgentString
        // A request the page makes, and what the 2-second poll finds in the page.
        web.webViewClient.shouldInterceptRequest(state.webView, request("https://cdn.example/clip.mp4?x=1"))
        // Advances the clock past the two-second poll so the page script has been evaluated; its
        // callback then gets the array as a JSON string, matching the JSON value that
        // evaluateJavascript returns.
        compose.mainClock.advanceTimeBy(2_100)
        web.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("""["https://cdn.example/song.mp3"]"""))
        // A DASH pair: video and audio tracks of one player.
        fun efg(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val video = "https://v.fbcdn.net/v/t1/clip_v.mp4?efg=" + efg("""{"vencode_tag":"dash_720p_video","video_id":"9"}""")
        val audio = "https://v.fbcdn.net/v/t1/clip_a.mp4?efg=" + efg("""{"vencode_tag":"dash_audio","video_id":"9"}""")
        // The video is requested with byte-range parameters, yet info.url below is the bare video
        // URL, so those parameters are not kept.
        web.webViewClient.shouldInterceptRequest(state.webView, request("$video&bytestart=0&byteend=999"))
        web.webViewClient.shouldInterceptRequest(state.webView, request(audio))

        compose.onNodeWithText("Links").performClick()
        compose.onNodeWithText("This page's video").assertExists()
        compose.onNodeWithText("Audio (MP3)").assertExists()
        compose.onNodeWithText("Video (MP4)").performClick()
        // Positional values: url, referrer (the page), cookies, user agent and the page title.
        assertEquals(AddRequest("https://cdn.example/clip.mp4?x=1", page, "sid=42", ua, "Holiday clip"), captured)

        compose.onNodeWithText("Links").performClick()
        compose.onNodeWithText("Video 720p").performClick()
        val info = captured!!.preset!!
        assertEquals(listOf(video, audio, Kind.Captured, page, ua), listOf(info.url, info.audioUrl, info.kind, info.referrer, info.userAgent))
        // Picking the 720p pair yields two options, c720 and mp3.
        assertEquals(listOf("c720", "mp3"), info.options.map { it.id })

        compose.onNodeWithText("Links").performClick()
        compose.onNodeWithText("This page's video").performClick()
        assertEquals(AddRequest(page, page, null, ua, "Holiday clip"), captured)

        // The page's own download (its DownloadListener).
        web.downloadListener.onDownloadStart("https://cdn.example/get?id=7", ua, "attachment; filename=\"report.pdf\"", "application/pdf", 1234)
        compose.waitForIdle()
        val pd = captured!!
        assertEquals(listOf("https://cdn.example/get?id=7", page, "sid=42", ua), listOf(pd.url, pd.referrer, pd.cookies, pd.userAgent))
        assertEquals(listOf("report.pdf", 1234L, Kind.File), listOf(pd.preset!!.fileName, pd.preset!!.size, pd.preset!!.kind))
        // The page download is cleared once it has been handed to onDownload.
        assertEquals(null, state.pageDownload)
    }
}
