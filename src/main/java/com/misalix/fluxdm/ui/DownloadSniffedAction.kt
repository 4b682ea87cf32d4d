package com.misalix.fluxdm.ui

import androidx.compose.runtime.MutableState
import com.misalix.fluxdm.browser.Sniffed

/** Closes the list and hands the sniffed item to the download callback. */
private fun downloadSniffed(
    sniffed: Sniffed,
    pageUrl: String,
    state: BrowserState,
    ua: String,
    showList: MutableState<Boolean>,
    onDownload: (AddRequest) -> Unit,
) {
    // Hidden before the callback, the same as ThisPageItem does.
    showList.value = false
    onDownload(requestFor(sniffed, pageUrl, state.title, ua))
}
