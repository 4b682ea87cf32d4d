/*
 * Lays out the settings screen as one scrolling column of titled sections, handing each section's
 * rows to its own composable along with the shared app, settings state, coroutine scope and toast
 * callback. The caller owns the mutable state objects (the yt version and busy flags, the
 * deactivate confirmation flag and the update-check flag) and passes them in, so sections write to
 * them and the caller sees the changes. The About section runs the update check itself on the
 * given scope and reports the result through either onUpdateFound or a toast.
 */
package com.misalix.fluxdm.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.Settings
import com.misalix.fluxdm.license.LicenseInfo
import com.misalix.fluxdm.ui.theme.FluxColors
import com.misalix.fluxdm.update.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SettingsScreenContent(pad: PaddingValues, app: FluxApp, settings: State<Settings>, scope: CoroutineScope, context: Context, toast: (String) -> Unit, colors: FluxColors, ytVersion: MutableState<String>, ytBusy: MutableState<Boolean>, license: LicenseInfo?, confirmDeactivate: MutableState<Boolean>, onUpdateFound: (UpdateInfo) -> Unit, checking: MutableState<Boolean>) {
    // The caller's padding is applied outside the scroll area, while navigationBarsPadding sits
    // inside it, so the last rows can scroll clear of the system bar.
    Column(
        Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding(),
    ) {
        Section("Downloads") {
            SettingsDownloadsSection(app, settings)
        }

        Section("Links") {
            SettingsLinksSection(app, settings)
        }

        Section("Video sites") {
            SettingsVideoSitesSection(scope = scope, context = context, toast = toast, colors = colors, app = app, settingsState = settings, ytVersionState = ytVersion, ytBusyState = ytBusy)
        }

        Section("Appearance") {
            SettingsAppearanceSection(app, settings)
        }

        Section("License") {
            SettingsLicenseSection(license, app, context, confirmDeactivate)
        }

        Section("About") {
            InfoRow("FluxDM for Android", "Version 2.0.0")
            Divider()
            // Manual update check. A newer release goes through the same
            // callback as the automatic check. `checking` disables the row
            // while a check is in flight.
            val checkLabel = if (checking.value) "Checking…" else "Check for updates"
            ActionRow(
                label = checkLabel,
                enabled = !checking.value,
                onClick = {
                    checking.value = true
                    scope.launch {
                        // check() suspends, and a null result is treated as meaning no newer
                        // release exists.
                        val info = app.updates.check()
                        // Cleared before the result is reported, so the row becomes enabled again
                        // once the check returns.
                        checking.value = false
                        if (info != null) onUpdateFound(info) else toast("You have the latest version.")
                    }
                },
            )
        }

        // Extra space after the last section.
        Spacer(Modifier.height(24.dp))
    }
}
