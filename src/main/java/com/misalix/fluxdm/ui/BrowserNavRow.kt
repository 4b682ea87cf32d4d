package com.misalix.fluxdm.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.misalix.fluxdm.browser.Sniffed
import com.misalix.fluxdm.ui.theme.FluxColors

/**
 * Toolbar row with back and forward on the left and the links button at the right end. found is
 * read as State, so the badge updates as new links are found.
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
        // Disabled while state.canBack is false, so goBack is only offered when the state reports
        // history.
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
        // The weighted spacer takes all leftover width, pushing the badged button to the right
        // edge.
        Spacer(Modifier.weight(1f))
        // The badge counts what was found in this page; the button opens the list.
        BadgedBox(
            badge = {
                if (found.value.isNotEmpty())
                    Badge(containerColor = colors.accent) {
                        // Only reached for a non-empty list, so the badge never shows 0.
                        Text("${found.value.size}")
                    }
            },
        ) {
            // This only opens the list; the item handlers close it by setting showList back to
            // false.
            Button(onClick = { showList.value = true }) {
                // No description needed: the "Links" text beside it labels the button.
                Icon(Icons.Rounded.Download, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Links")
            }
        }
    }
}
