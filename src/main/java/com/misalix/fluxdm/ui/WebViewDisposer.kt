package com.misalix.fluxdm.ui

import androidx.compose.runtime.DisposableEffectResult

internal class WebViewDisposer(
    private val state: BrowserState,
) : DisposableEffectResult {
    /**
     * Leaving the effect only pauses the WebView; it is not destroyed here, so it can be resumed
     * later.
     */
    override fun dispose() = state.webView.onPause()
}
