package com.misalix.fluxdm.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.misalix.fluxdm.ui.theme.FluxColors

/** Hint on how to make the page's media show up in the list. */
@Composable
private fun LazyItemScope.PlayHintItem(colors: FluxColors) {
    // Media that loads only on playback appears in the list after the video has started playing
    // for a while.
    Text(
        "Play the video for a few seconds: what it loads shows up here.",
        style = MaterialTheme.typography.bodySmall,
        color = colors.muted,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
    )
}
