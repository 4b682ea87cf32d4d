package com.misalix.fluxdm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.misalix.fluxdm.ui.theme.FluxColors

// Content of the "Deactivate" text button in the license dialog.
@Composable
internal fun RowScope.DeactivateLabel(colors: FluxColors) {
    // The danger colour marks deactivation as a destructive action.
    Text(text = "Deactivate", color = colors.danger)
}
