package com.misalix.fluxdm.ui

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.misalix.fluxdm.browser.Sniffed

// Row content of the sniffed-media `items` list: one MediaRow per sniffed URL.
internal class SniffedRowContent(
    private val items: List<Sniffed>,
    private val onDownload: (AddRequest) -> Unit,
    private val pageUrl: String,
    private val state: BrowserState,
    private val ua: String,
    private val showList: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        lazyListScope: LazyItemScope,
        i: Int,
    ) {
        val item = items[i]
        val u = item.url
        // A URL with no parseable host shows an empty trailing label, not null.
        val host = Uri.parse(u).host.orEmpty()
        MediaRow(
            title = item.label,
            trailing = host,
            icon = if (item.label.startsWith("Audio")) Icons.Rounded.MusicNote else Icons.Rounded.Movie,
            onClick =
                remember(onDownload, item, pageUrl, state, ua) {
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
