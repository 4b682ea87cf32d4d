package com.misalix.fluxdm.ui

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.LaunchedEffect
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
import com.misalix.fluxdm.ui.theme.Flux
import kotlinx.coroutines.delay

/**
 * The in-app browser: a WebView with a sniffed-media tray. Plain sniffed files
 * download with their cookies and the live user-agent.
 */
@Composable
fun BrowserScreen(
    state: BrowserState,
    startUrl: String?,
    onClose: () -> Unit,
    onDownload: (AddRequest) -> Unit,
) {
    val c = Flux.colors
    val found by state.sniffer.found.collectAsState()
    // Starts from the requested URL, or else from whatever the shared state last loaded.
    var address by remember { mutableStateOf(startUrl ?: state.url) }
    var showList by remember { mutableStateOf(false) }

    // Load the requested URL, or Google when nothing is loaded yet.
    LaunchedEffect(startUrl) { if (startUrl != null) state.load(startUrl) else if (state.url.isEmpty()) state.load("https://www.google.com") }
    // Every navigation overwrites the address bar, so text typed but not yet submitted is lost
    // when the page changes.
    LaunchedEffect(state.url) { address = state.url }
    // Poll the page every two seconds.
    LaunchedEffect(Unit) { while (true) { delay(2000); state.poll() } }
    // A page download request arrived: hand it on and clear it.
    LaunchedEffect(state.pageDownload) {
        // Setting pageDownload to null changes the key and relaunches this effect once more, where
        // the null check makes it do nothing. Each request is handed on exactly once.
        state.pageDownload?.let { onDownload(it); state.pageDownload = null }
    }

    BackHandler {
        // Back steps through the WebView history first and closes the screen only when there is no
        // history left.
        if (state.webView.canGoBack()) state.webView.goBack() else onClose()
    }
    // The Unit key runs this once per entry into composition. Leaving the screen always persists
    // the browser state.
    DisposableEffect(Unit) {
        // Resume the shared WebView.
        state.webView.onResume()
        onDispose { state.persist() }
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
        // The bar shows only while a load is in progress. For example, 0.5 shows it, while 0 and
        // 1.0 hide it.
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
            // The whole bar opens the sheet, even when nothing is found. The sheet then shows its
            // empty message.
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
                    // With several finds, only the first URL is previewed here.
                    Text(
                        if (found.isEmpty()) "Open a video, page or download to detect it"
                        else found.first().url,
                        style = MaterialTheme.typography.labelSmall,
                        color = c.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The "View" hint appears only once something has been found.
                if (found.isNotEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    Text("View", style = MaterialTheme.typography.labelMedium, color = c.accent)
                }
            }
        }
    }

    if (showList) {
        ModalBottomSheet(
            onDismissRequest = { showList = false },
            sheetState = rememberModalBottomSheetState(),
            containerColor = c.surface,
        ) {
            // Read state before the non-composable LazyColumn builder below.
            val page = state.url
            // Reading the user-agent here means downloads from this sheet use the value current
            // when the sheet opened.
            val ua = state.userAgent
            LazyColumn(
                Modifier.fillMaxWidth().navigationBarsPadding(),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                item { SectionHeader("Detected media", Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                // The page itself, as a best-effort download.
                if (page.startsWith("http")) {
                    // The prefix test admits both http and https pages and excludes blank or
                    // other-scheme addresses.
                    item {
                        MediaRow("This page", "Download the page itself (best-effort)", FluxIcons.Globe) {
                            // Page cookies are sent with the request, and the full URL serves as
                            // the file name hint.
                            onDownload(AddRequest(page, page, CookieManager.getInstance().getCookie(page), ua, fileNameHint = page))
                            showList = false
                        }
                    }
                }
                if (found.isEmpty()) item {
                    Text("Nothing yet. Play a video or open a download link.",
                        Modifier.padding(horizontal = 20.dp, vertical = 16.dp), color = c.muted)
                }
                // Lazy list keys must be unique, so found must not hold two items with the same
                // url.
                items(found.size, key = { found[it].url }) { idx ->
                    val s = found[idx]
                    MediaRow(
                        title = s.kind.name + (if (s.quality.isNotEmpty()) " · ${s.quality}" else ""),
                        subtitle = s.url,
                        icon = if (s.kind == Sniffed.Type.Audio) FluxIcons.File else FluxIcons.Video,
                    ) {
                        // The current page goes along as the page URL, and the sniffed title
                        // serves as the name hint.
                        onDownload(requestFor(s, page, s.title, ua))
                        showList = false
                    }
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
    // Cookies are looked up for the item's own URL, not the page. Only plain links use them, since
    // captured requests are built without cookies.
    val cookies = CookieManager.getInstance().getCookie(s.url)
    return when (s.kind) {
        Sniffed.Type.Captured -> {
            // The same title-derived name with an mp4 extension fills both name fields of the
            // LinkInfo.
            val fileName = FileNames.fromTitle(title, "mp4")
            // The video option id is "c" plus the height. A height of 720 gives id "c720" labelled
            // "720p", while a height of 0 or less gives "c0"-style ids labelled "Video". The MP3
            // option is always offered alongside it.
            AddRequest(
                s.url, pageUrl, userAgent = ua, fileNameHint = title,
                prefetched = LinkInfo(
                    s.url, Kind.Captured, fileName, fileName,
                    pageUrl = pageUrl, userAgent = ua, audioUrl = s.audioUrl,
                    options = listOf(FormatOption("c${s.height}", if (s.height > 0) "${s.height}p" else "Video"),
                        FormatOption("mp3", "MP3 audio · 320 kbps", isAudio = true)),
                ),
            )
        }
        else -> AddRequest(s.url, pageUrl, cookies, ua, fileNameHint = title)
    }
}

@Composable
private fun MediaRow(title: String, subtitle: String, icon: ImageVector, selected: Boolean = false, onClick: () -> Unit) {
    val c = Flux.colors
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon uses the accent tint only when selected. No caller in this file passes
        // selected, so the icons here are always muted.
        Box(Modifier.width(40.dp), contentAlignment = Alignment.Center) { Icon(icon, contentDescription = null, tint = if (selected) c.accent else c.muted) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = c.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
    }
}
