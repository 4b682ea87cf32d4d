package com.misalix.fluxdm.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.license.LicenseInfo

// License details and account actions.
private class SettingsScreenKt_SettingsScreen_2_1_5(
    private val license: LicenseInfo?,
    private val app: FluxApp,
    private val context: Context,
    private val confirmDeactivate: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.invoke() {
        // With no licence, only the account and deactivate rows are shown.
        if (license != null) {
            // Who the licence is registered to.
            val whom = listOf(license.name, license.email)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            InfoRow("Licensed to", whom)
            Divider()
            InfoRow("Key", license.key)
            Divider()
            InfoRow("This phone", app.license.deviceName)
            Divider()
        }
        ActionRow("Open your account page") {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/account.php")),
            )
        }
        Divider()
        // Only raises confirmDeactivate. Nothing is deactivated in this row.
        ActionRow("Deactivate this phone", danger = true) { confirmDeactivate.value = true }
    }
}
