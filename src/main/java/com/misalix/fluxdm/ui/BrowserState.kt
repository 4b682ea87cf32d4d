/*
 * Wraps one WebView and copies its navigation into Compose state: url, title, progress and the
 * back/forward flags, all updated from WebView callbacks. Every resource URL the WebView requests
 * goes to the sniffer, and poll() adds the URLs returned by the page script, so the sniffer
 * collects media candidates for the current page. pageChanged() resets the sniffer only when the
 * URL changes outside its fragment. Downloads started by the page are not run here; they are
 * stored in pageDownload as an AddRequest for the UI to read.
 */
package com.misalix.fluxdm.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.misalix.fluxdm.browser.MediaSniffer
import com.misalix.fluxdm.engine.FileNames
import com.misalix.fluxdm.engine.FormatOption
import com.misalix.fluxdm.engine.Kind
import com.misalix.fluxdm.engine.LinkInfo
import org.json.JSONArray
import org.json.JSONTokener

/** State + the WebView. */
class BrowserState(context: Context) {
    /**
     * Fed by both the request interception path and poll(), and reset by pageChanged on a real
     * navigation.
     */
    val sniffer = MediaSniffer()
    var url by mutableStateOf("")
    var title by mutableStateOf("")
    var progress by mutableFloatStateOf(0f)
    var canBack by mutableStateOf(false)
    var canForward by mutableStateOf(false)

    /** A download started by the page. */
    var pageDownload by mutableStateOf<AddRequest?>(null)

    /**
     * Built once in the constructor from the given Context; the scheme handler below launches
     * activities through view.context.
     */
    val webView: WebView =
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookie acceptance is set per WebView, hence passing this instance; the
            // download listener reads cookies back from the same CookieManager.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            // Sniff media URLs the player requests.
            webViewClient =
                object : WebViewClient() {
                    // WebView calls this on a background thread for every subresource, so
                    // sniffer.onRequest runs off the main thread.
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? {
                        sniffer.onRequest(request.url.toString())
                        return null // never replace the response
                    }

                    // Hand non-HTTP(S) schemes (intent:, …) to their app —
                    // WebView can't load them.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        val u = request.url
                        // Returning false lets WebView load http(s) itself; any other scheme is
                        // consumed with true, even when no app takes it.
                        if (u.scheme == "http" || u.scheme == "https") return false
                        // Parse errors or a missing handler activity are swallowed here, so an
                        // unhandled scheme silently does nothing.
                        runCatching {
                            val intent =
                                if (u.scheme == "intent") {
                                    Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME).apply {
                                        // Page-supplied intent: no explicit target, browsable activities only.
                                        addCategory(Intent.CATEGORY_BROWSABLE)
                                        component = null
                                        selector = null
                                    }
                                } else {
                                    Intent(Intent.ACTION_VIEW, u)
                                }
                            // NEW_TASK is required because view.context may not be an Activity
                            // context.
                            view.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        return true
                    }

                    // New page: drop the old page's sniffed media.
                    override fun onPageStarted(
                        view: WebView,
                        url: String,
                        favicon: Bitmap?,
                    ) {
                        pageChanged(url)
                    }

                    // SPA route change (YouTube...): URL updates, nothing fetched.
                    override fun doUpdateVisitedHistory(
                        view: WebView,
                        url: String,
                        isReload: Boolean,
                    ) {
                        pageChanged(url)
                        // History changes here, sometimes without a page load, so the back/forward
                        // flags are refreshed as well as in onPageFinished.
                        canBack = view.canGoBack()
                        canForward = view.canGoForward()
                    }

                    override fun onPageFinished(
                        view: WebView,
                        url: String,
                    ) {
                        canBack = view.canGoBack()
                        canForward = view.canGoForward()
                    }
                }
            webChromeClient =
                object : WebChromeClient() {
                    override fun onProgressChanged(
                        view: WebView,
                        newProgress: Int,
                    ) {
                        // WebView reports 0 to 100; for example 45 becomes 0.45f for the progress
                        // bar.
                        this@BrowserState.progress = newProgress / 100f
                    }

                    override fun onReceivedTitle(
                        view: WebView,
                        t: String?,
                    ) {
                        this@BrowserState.title = t.orEmpty()
                    }
                }
            // Page downloads become a pending add request.
            setDownloadListener { dlUrl, ua, disposition, mime, length ->
                val name = URLUtil.guessFileName(dlUrl, disposition, mime)
                // For example "video/mp4" yields two format options below, while "application/pdf"
                // or a null MIME type yields an empty list.
                val media = mime?.startsWith("video/") == true || mime?.startsWith("audio/") == true
                pageDownload =
                    AddRequest(
                        url = dlUrl,
                        cookies = CookieManager.getInstance().getCookie(dlUrl),
                        userAgent = ua,
                        referrer = this@BrowserState.url,
                        preset =
                            LinkInfo(
                                url = dlUrl,
                                kind = Kind.File,
                                fileName = FileNames.sanitize(name),
                                title = name,
                                size = length,
                                mime = mime,
                                options =
                                    buildList {
                                        if (media) {
                                            add(FormatOption("file", "As it is", length))
                                            add(FormatOption("mp3", "MP3 audio · 320 kbps", audio = true))
                                        }
                                    },
                                referrer = this@BrowserState.url,
                                cookies = CookieManager.getInstance().getCookie(dlUrl),
                                userAgent = ua,
                            ),
                    )
            }
        }

    /**
     * Compares without the fragment, so "a.com/x#1" to "a.com/x#2" keeps the sniffed media while
     * "a.com/x" to "a.com/y" resets it; url is assigned only after the check because the check
     * needs the old value.
     */
    private fun pageChanged(newUrl: String) {
        if (newUrl.substringBefore('#') != url.substringBefore('#')) {
            sniffer.reset()
        }
        url = newUrl
    }

    /** Resolve omnibox input: URL, else a Google search. */
    fun load(input: String) {
        val t = input.trim()
        val target =
            when {
                t.startsWith("http://") || t.startsWith("https://") -> t
                t.contains('.') && !t.contains(' ') -> "https://$t"
                else -> "https://www.google.com/search?q=" + Uri.encode(t)
            }
        webView.loadUrl(target)
    }

    /** Pull video/audio srcs + network entries the player used. */
    fun poll() {
        // The callback receives the script result JSON-encoded, so a returned string arrives
        // quoted; it is decoded to a String first and then parsed as an array of URLs.
        webView.evaluateJavascript(MediaSniffer.PAGE_SCRIPT) { result ->
            runCatching {
                // A non-string result such as null makes the cast yield null and ends the block;
                // any parse failure is swallowed by runCatching.
                val json = result?.let { JSONTokener(it).nextValue() as? String } ?: return@runCatching
                val urls = JSONArray(json)
                for (i in 0 until urls.length()) sniffer.onRequest(urls.getString(i))
            }
        }
    }

    /**
     * Reads the user agent string from the WebView settings on each call.
     */
    fun getUserAgent(): String = webView.settings.userAgentString
}
