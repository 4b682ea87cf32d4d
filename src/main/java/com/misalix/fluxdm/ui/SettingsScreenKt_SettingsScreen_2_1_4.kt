package com.misalix.fluxdm.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.Settings

// Theme choice: one radio row per option.
private class SettingsScreenKt_SettingsScreen_2_1_4(
    private val app: FluxApp,
    private val settingsState: State<Settings>,
) {
    @Composable
    fun ColumnScope.invoke() {
        // These strings are what gets stored in theme. A stored value not in this list leaves no
        // radio selected.
        listOf("system" to "Same as the phone", "light" to "Light", "dark" to "Dark")
            .forEach { (value, label) ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable {
                            // The whole row and the radio button make the same update, so a tap on
                            // either the label or the button selects the option. Keep the two in
                            // step.
                            app.prefs.update { it.copy(theme = value) }
                        }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = settingsState.value.theme == value,
                        onClick = {
                            app.prefs.update { it.copy(theme = value) }
                        },
                    )
                    Text(label)
                }
            }
    }
}
