package com.misalix.fluxdm.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.Settings
import com.misalix.fluxdm.ui.theme.FluxColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Video quality preference and yt-dlp version/update rows.
private class SettingsScreenKt_SettingsScreen_2_1_3(
    private val scope: CoroutineScope,
    private val context: Context,
    private val toast: (String) -> Unit,
    private val colors: FluxColors,
    private val app: FluxApp,
    private val settingsState: State<Settings>,
    private val ytVersionState: MutableState<String>,
    private val ytBusyState: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.invoke() {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text("Preferred video quality", style = MaterialTheme.typography.bodyLarge)
            Text(
                "What \"HQ Video\" downloads. When a video doesn't have it, " +
                    "the best quality below it is used.",
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips read the current setting from settingsState and write the choice
                // through app.prefs.
                qualityChips(app, settingsState)
            }
        }
        Divider()
        InfoRow(
            "yt-dlp",
            "Version ${ytVersionState.value}. Updated automatically when FluxDM " +
                "starts, and again when a video won't download.",
        )
        Divider()
        // Label and enabled both read ytBusyState, so the row changes its text and locks together.
        ActionRow(
            label = if (ytBusyState.value) "Updating yt-dlp…" else "Update yt-dlp",
            enabled = !ytBusyState.value,
        ) {
            // Busy is set before the launch so the row disables at once and a second tap can't
            // start another update while this one runs.
            ytBusyState.value = true
            scope.launch { updateYtDlp(context, toast, ytVersionState, ytBusyState) }
        }
    }
}
