package com.misalix.fluxdm.ui

import android.net.Uri
import android.webkit.CookieManager
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.misalix.fluxdm.engine.YtDlp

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
    // Known video sites get a host and quality subtitle; other pages still get the entry, with a
    // generic hint.
    val videosite = YtDlp.isVideoSite(pageUrl)
    MediaRow(
        "This page's video",
        if (videosite) "All qualities and MP3 · ${Uri.parse(pageUrl).host}"
        else "Ask yt-dlp to find it (works on most video sites)",
        Icons.Rounded.Movie,
        videosite,
    ) {
        // Closes the list first, then passes the browser's cookies for the page so the download
        // keeps its session.
        showList.value = false
        onDownload(
            AddRequest(
                url = pageUrl,
                referrer = pageUrl,
                cookies = CookieManager.getInstance().getCookie(pageUrl),
                userAgent = ua,
                filename = state.title,
            )
        )
    }
}
