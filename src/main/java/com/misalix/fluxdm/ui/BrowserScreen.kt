/*
 * Shows an in-app browser built around a shared WebView held by BrowserState. The page loads,
 * reloads and navigates through that WebView, while BrowserState is polled every two seconds. Its
 * sniffer's `found` list feeds three places: a bottom bar, a badge in the nav row and a bottom
 * sheet. Choosing the page entry or a sniffed row closes the sheet and passes an AddRequest to
 * `onDownload`; requestFor builds the sniffed ones. Requests the page itself raises through
 * `state.pageDownload` go the same way and are then cleared.
 */
package com.misalix.fluxdm.ui

import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.misalix.fluxdm.browser.Sniffed
import com.misalix.fluxdm.engine.FileNames
import com.misalix.fluxdm.engine.FormatOption
import com.misalix.fluxdm.engine.Kind
import com.misalix.fluxdm.engine.LinkInfo
import com.misalix.fluxdm.engine.YtDlp
import com.misalix.fluxdm.ui.theme.Flux
import com.misalix.fluxdm.ui.theme.FluxColors
import kotlinx.coroutines.delay

/**
 * The in-app browser: a WebView with a sniffed-media tray. Plain sniffed files
 * download with their cookies and the live user-agent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowserScreen(
    state: BrowserState,
    startUrl: String?,
    onClose: () -> Unit,
    onDownload: (AddRequest) -> Unit,
) {
    val c = Flux.colors
    // The State object is kept as well as its value so BrowserNavRow can read the list inside its
    // own badge lambda.
    val foundState = state.sniffer.found.collectAsState()
    val found by foundState
    // Starts with the requested URL if one was given, otherwise the page already held by the
    // shared state, so returning to the screen shows the current address.
    var address by remember { mutableStateOf(startUrl ?: state.url) }
    // Held as a MutableState object, not only a delegate, because BrowserNavRow, ThisPageItem and
    // the sniffed rows each close the sheet or open it by writing `.value`.
    val showListState = remember { mutableStateOf(false) }
    var showList by showListState

    // Load the requested URL, or Google when nothing is loaded yet.
    LaunchedEffect(startUrl) { if (startUrl != null) state.load(startUrl) else if (state.url.isEmpty()) state.load("https://www.google.com") }
    // Whenever the WebView lands on a new URL, including after redirects, this overwrites whatever
    // the user was typing in the field.
    LaunchedEffect(state.url) { address = state.url }
    // Poll the page every two seconds.
    LaunchedEffect(Unit) { while (true) { delay(2000); state.poll() } }
    // A page download request arrived: hand it on and clear it.
    LaunchedEffect(state.pageDownload) {
        // Setting the field back to null relaunches this effect with a null key, and the `let`
        // then does nothing, so each request reaches `onDownload` exactly once.
        state.pageDownload?.let { onDownload(it); state.pageDownload = null }
    }

    // System back walks the WebView history first and closes the screen only when there is no
    // history left.
    BackHandler {
        if (state.webView.canGoBack()) state.webView.goBack() else onClose()
    }
    // The Unit key runs this once per entry into composition. Leaving the screen pauses the
    // shared WebView, which keeps its page for the next visit.
    DisposableEffect(Unit) {
        // Resume the shared WebView.
        state.webView.onResume()
        // The returned WebViewDisposer pauses the WebView when this effect leaves composition,
        // pairing with the onResume call above.
        WebViewDisposer(state)
    }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
    ) {
        // Address bar + back
        Row(Modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { FIcon(FluxIcons.Back, "Back", size = 20.dp) }
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                modifier = Modifier.weight(1f).height(52.dp),
                textStyle = MaterialTheme.typography.bodyMedium,
                placeholder = { Text("Search or enter address") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { state.load(address) }),
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
            )
            IconButton(onClick = { state.webView.reload() }) { FIcon(FluxIcons.Reload, "Reload", size = 18.dp) }
        }
        BrowserNavRow(state, c, foundState, showListState)
        // The bar shows only while a load is in progress. For example, 0.5 shows it, while 0.0
        // (not started) and 1.0 (finished) hide it.
        if (state.progress in 0.01f..0.99f) {
            LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth().height(2.dp), color = c.accent)
        }
        // The WebView takes all free space.
        AndroidView(
            factory = {
                (state.webView.parent as? ViewGroup)?.removeView(state.webView)
                state.webView
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
        // Persistent sniffer bar at the bottom.
        Surface(
            color = c.surface,
            border = BorderStroke(1.dp, c.border),
        ) {
            // Tapping anywhere on the bar opens the detected-media sheet, even when the list is
            // empty; the sheet then shows the page entry and the play hint.
            Row(
                Modifier
                    .clickable { showList = true }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FIcon(FluxIcons.Globe, size = 16.dp, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (found.isEmpty()) "Scanning for downloadable files…" else "${found.size} media file(s) found",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // With results, the second line shows only the first sniffed URL, which stands
                    // in as a preview of the whole list.
                    Text(
                        if (found.isEmpty()) "Open a video, page or download to detect it"
                        else found.first().url,
                        style = MaterialTheme.typography.labelSmall,
                        color = c.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The "View" cue appears only when there is something to view.
                if (found.isNotEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    Text("View", style = MaterialTheme.typography.labelMedium, color = c.accent)
                }
            }
        }
    }

    // The sheet lives outside the Column so it overlays the whole screen. Dismissing it by swipe
    // or by tapping the scrim resets the same flag that the row clicks clear.
    if (showList) {
        ModalBottomSheet(
            onDismissRequest = { showList = false },
            sheetState = rememberModalBottomSheetState(),
            containerColor = c.surface,
        ) {
            // Read state before the non-composable LazyColumn builder below.
            val page = state.url
            // The user-agent is read once when the sheet composes. Every request built from this
            // sheet carries that value.
            val ua = state.getUserAgent()
            LazyColumn(
                Modifier.fillMaxWidth().navigationBarsPadding(),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                item { SectionHeader("Detected media", Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                // The page itself, handed to yt-dlp.
                if (page.startsWith("http")) {
                    // Offered only for http and https pages, so blank or internal pages get no
                    // page entry.
                    item { ThisPageItem(page, onDownload, ua, state, showListState) }
                }
                // When nothing has been sniffed yet, a hint replaces the rows, telling the user to
                // play the media so its requests can be caught.
                if (found.isEmpty()) item { PlayHintItem(c) }
                // Rows are keyed by URL, so `found` must not hold two items with the same URL,
                // since a LazyColumn rejects duplicate keys. Content type is always null, so all
                // rows share one type.
                items(
                    found.size,
                    key = ItemsKeyLambda({ it.url }, found),
                    contentType = ItemsContentTypeLambda(contentTypeNull, found),
                ) { idx ->
                    SniffedRowContent(found, onDownload, page, state, ua, showListState)(this, idx)
                }
            }
        }
    }
}

/**
 * Build the download request for a sniffed item. Captured streams carry a
 * prefetched LinkInfo with a video option and an MP3 option; other sniffed links
 * download as-is with their cookies.
 */
private fun requestFor(s: Sniffed, pageUrl: String, title: String, ua: String): AddRequest {
    // The cookies come from the WebView's cookie store for the media URL itself, not for the page.
    // Only the non-captured branch passes them on.
    val cookies = CookieManager.getInstance().getCookie(s.url)
    return when (s.kind) {
        // Captured streams get a ready-made LinkInfo. The next step can then offer its options
        // without probing the URL again, and it keeps the separate `audioUrl`.
        Sniffed.Type.Captured -> {
            // The page title becomes the file name with an mp4 extension. The same name is passed
            // twice into LinkInfo.
            val fileName = FileNames.fromTitle(title, "mp4")
            // The option ids follow the stream height. With height 720 the first option is "c720"
            // labelled "720p"; with height 0 it is "c0" labelled "Video". The second option is
            // always the MP3 entry marked as audio.
            AddRequest(
                s.url, pageUrl, userAgent = ua, title = title,
                preset = LinkInfo(
                    s.url, Kind.Captured, fileName, fileName,
                    referrer = pageUrl, userAgent = ua, audioUrl = s.audioUrl,
                    options = listOf(FormatOption("c${s.height}", if (s.height > 0) "${s.height}p" else "Video"),
                        FormatOption("mp3", "MP3 audio · 320 kbps", audio = true)),
                ),
            )
        }
        else -> AddRequest(s.url, pageUrl, cookies, ua, title = title)
    }
}

/**
 * Shared row layout for the page entry and the sniffed entries. A tap anywhere on the row runs
 * `onClick`.
 */
@Composable
private fun MediaRow(title: String, subtitle: String, icon: ImageVector, selected: Boolean = false, onClick: () -> Unit) {
    val c = Flux.colors
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon uses the accent tint only when selected: ThisPageItem selects it on known
        // video sites, the sniffed rows leave it muted.
        Box(Modifier.width(40.dp), contentAlignment = Alignment.Center) { Icon(icon, contentDescription = null, tint = if (selected) c.accent else c.muted) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = c.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Passed straight to DisposableEffect as its result, in place of an onDispose block.
 */
internal class WebViewDisposer(
    private val state: BrowserState,
) : DisposableEffectResult {
    /**
     * Pausing the view rather than destroying it keeps the loaded page, its history and cookies
     * for the next time the screen opens.
     */
    override fun dispose() = state.webView.onPause()
}

/** Closes the list and hands the sniffed item to the download callback. */
private fun downloadSniffed(
    sniffed: Sniffed,
    pageUrl: String,
    state: BrowserState,
    ua: String,
    showList: MutableState<Boolean>,
    onDownload: (AddRequest) -> Unit,
) {
    // The sheet is closed before the request goes out, so it is hidden before whatever screen
    // `onDownload` leads to.
    showList.value = false
    // The title is read from the state at click time, not when the row was composed, so it matches
    // the page as it is when tapped.
    onDownload(requestFor(sniffed, pageUrl, state.title, ua))
}

/** The click handler of a sniffed row. */
private fun downloadAction(
    onDownload: (AddRequest) -> Unit,
    sniffed: Sniffed,
    pageUrl: String,
    state: BrowserState,
    ua: String,
    showList: MutableState<Boolean>,
): () -> Unit = { downloadSniffed(sniffed, pageUrl, state, ua, showList, onDownload) }

// Row content of the sniffed-media `items` list: one MediaRow per sniffed URL.
internal class SniffedRowContent(
    private val items: List<Sniffed>,
    private val onDownload: (AddRequest) -> Unit,
    private val pageUrl: String,
    private val state: BrowserState,
    private val ua: String,
    private val showList: MutableState<Boolean>,
) {
    /**
     * Called for each index the LazyColumn asks for. The index must be within `items`, which holds
     * as long as the list was taken with the same `found` snapshot that set the count.
     */
    @Composable
    operator fun invoke(
        lazyListScope: LazyItemScope,
        i: Int,
    ) {
        val item = items[i]
        // A URL without a host, or one that fails to parse into one, yields an empty subtitle
        // rather than null.
        val host = Uri.parse(item.url).host.orEmpty()
        // Labels starting with "Audio" get a note icon and all others a film icon. Sniffed rows
        // never pass `selected`, so their icons stay muted.
        MediaRow(
            title = item.label,
            subtitle = host,
            icon = if (item.label.startsWith("Audio")) Icons.Rounded.MusicNote else Icons.Rounded.Movie,
            onClick =
                remember(onDownload, item, pageUrl, state, ua) {
                    // The click lambda is remembered with the row's inputs as keys, so a new one
                    // is built only when the item, page, user-agent, state or callback changes.
                    downloadAction(
                        onDownload,
                        item,
                        pageUrl,
                        state,
                        ua,
                        showList,
                    )
                },
        )
    }
}

/**
 * Back and forward here only move through the WebView history and never close the screen, unlike
 * system back.
 */
@Composable
private fun BrowserNavRow(
    state: BrowserState,
    colors: FluxColors,
    found: State<List<Sniffed>>,
    showList: MutableState<Boolean>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Enabled from the state's own `canBack` flag, which the state updates, instead of asking
        // the WebView on each recomposition.
        IconButton(onClick = { state.webView.goBack() }, enabled = state.canBack) {
            Icon(
                Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = "Back",
            )
        }
        IconButton(onClick = { state.webView.goForward() }, enabled = state.canForward) {
            Icon(
                Icons.AutoMirrored.Rounded.ArrowForward,
                contentDescription = "Forward",
            )
        }
        Spacer(Modifier.weight(1f))
        // The badge counts what was found in this page; the button opens the list.
        BadgedBox(
            badge = {
                if (found.value.isNotEmpty())
                    Badge(containerColor = colors.accent) {
                        // The count is read inside the badge lambda, so the badge shows the same
                        // number as the sheet's list.
                        Text("${found.value.size}")
                    }
            },
        ) {
            // Opens the same sheet as the bottom bar; both write the shared flag.
            Button(onClick = { showList.value = true }) {
                Icon(Icons.Rounded.Download, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Links")
            }
        }
    }
}

/**
 * Top entry: hands the page itself to yt-dlp instead of relying on
 * the sniffed requests.
 */
@Composable
private fun LazyItemScope.ThisPageItem(
    pageUrl: String,
    onDownload: (AddRequest) -> Unit,
    ua: String,
    state: BrowserState,
    showList: MutableState<Boolean>,
) {
    // On known video sites the entry is highlighted and names the host. On other sites it still
    // hands the page to yt-dlp, with a more tentative subtitle.
    val videoSite = YtDlp.isVideoSite(pageUrl)
    MediaRow(
        "This page's video",
        if (videoSite) "All qualities and MP3 · ${Uri.parse(pageUrl).host}"
        else "Ask yt-dlp to find it (works on most video sites)",
        Icons.Rounded.Movie,
        videoSite,
    ) {
        showList.value = false
        // Unlike the sniffed rows, this request carries no preset. The page URL is both the target
        // and the referrer, and cookies are read for the page URL, so the site's session goes
        // along with it.
        onDownload(
            AddRequest(
                url = pageUrl,
                referrer = pageUrl,
                cookies = CookieManager.getInstance().getCookie(pageUrl),
                userAgent = ua,
                title = state.title,
            )
        )
    }
}

/** Hint on how to make the page's media show up in the list. */
@Composable
private fun LazyItemScope.PlayHintItem(colors: FluxColors) {
    // Shown only when `found` is empty, as guidance instead of an empty list.
    Text(
        "Play the video for a few seconds: what it loads shows up here.",
        style = MaterialTheme.typography.bodySmall,
        color = colors.muted,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
    )
}

/** Key of the sniffed-media `items` list: the key of the item at an index. */
internal class ItemsKeyLambda(
    private val key: (Sniffed) -> Any,
    private val items: List<Sniffed>,
) : Function1<Int, Any> {
    /**
     * Used as the `items` key function. It maps an index to the chosen key of the item at that
     * index, here its URL.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Works like ItemsKeyLambda but for content type. A null type from the given function is allowed.
 */
internal class ItemsContentTypeLambda(
    private val contentType: (Sniffed) -> Any?,
    private val items: List<Sniffed>,
) : Function1<Int, Any?> {
    /**
     * With `contentTypeNull` as the function, every index returns null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

// Default content type for lazy list items: none.
private val contentTypeNull: Any?.() -> String? = { null }
