/*
 * Builds two Compose UIs: a license activation form and an update prompt dialog. LicenseScreen
 * keeps the key, a busy flag and an error in remembered state. Its local activate function hands
 * the key to the application's license object in a coroutine, calls onActivated only on success,
 * and otherwise shows the returned message. UpdateDialog first checks install permission, then
 * downloads the update, reporting progress into state, and then installs it. While progress is
 * non-negative, dismissal and both buttons are blocked. Both reach the application object by
 * casting the application context, so they expect to run inside FluxApp.
 */
package com.misalix.fluxdm.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.ui.theme.Flux
import com.misalix.fluxdm.update.UpdateInfo
import kotlinx.coroutines.launch

@Composable
fun LicenseScreen(initialError: String?, onActivated: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as FluxApp
    val scope = rememberCoroutineScope()
    val colors = Flux.colors

    // The field starts from the previously saved key, or empty when none is saved. remember keeps
    // edits across recompositions but not after the screen leaves the composition.
    var key by remember { mutableStateOf(app.license.savedKey.orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    // Seeded once from initialError. A later change to that parameter does not reset it, because
    // remember here has no key.
    var error by remember { mutableStateOf(initialError) }

    // Shared by the button and the keyboard Done action. The guard blocks a second launch while
    // one is in flight and ignores blank or whitespace-only keys, because the Done action is not
    // gated by the button's enabled flag.
    fun activate() {
        if (busy || key.isBlank()) return
        // Clearing error first removes the red field state as soon as a new attempt starts.
        busy = true; error = null
        // The coroutine belongs to this composition's scope, so leaving the screen cancels it.
        // busy is reset only after activate returns.
        scope.launch {
            val result = app.license.activate(key)
            busy = false
            // On failure the result's message becomes the visible error. On success only the
            // callback runs, and the key stays as typed.
            if (result.ok) onActivated() else error = result.message
        }
    }

    // Insets for the system bars and keyboard are applied before scrolling, so content can scroll
    // clear of the keyboard. The 24dp padding sits inside the scrolled area.
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        Spacer(Modifier.height(48.dp))
        Text("FluxDM", color = colors.accent, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text("Activate FluxDM", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "FluxDM is free. Paste the license key from your account on the website. " +
                "One key works on one PC and one phone.",
            color = colors.muted, style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = key,
            onValueChange = { key = it.uppercase() },
            label = { Text("License key") },
            placeholder = { Text("XXXX-XXXX-XXXX-XXXX") },
            singleLine = true,
            isError = error != null,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { activate() }),
            modifier = Modifier.fillMaxWidth()
        )
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            // The !! is needed because a delegated var cannot be smart-cast. The null check just
            // above makes it hold within this composition.
            Text(error!!, color = colors.danger, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(16.dp))

        Button(
            onClick = { activate() },
            enabled = !busy && key.isNotBlank(),
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
        ) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(18.dp), color = colors.text, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Activating…")
            } else {
                Text("Activate")
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("No key yet?", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
            // Opens the link through an implicit view intent. Whichever app handles the intent
            // shows the page.
            TextButton(onClick = {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/signup.php"))
                )
            }) { Text("Get one on the website") }
        }

        TextButton(onClick = {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/account.php"))
            )
        }) { Text("Manage path downloads") }
    }
}

@Composable
fun UpdateDialog(info: UpdateInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as FluxApp
    val scope = rememberCoroutineScope()

    // Progress doubles as the mode flag: -1 means idle and 0..1 means a download is in flight.
    // Every "progress < 0f" check therefore reads as "not downloading".
    var progress by remember { mutableFloatStateOf(-1f) }   // -1 = not downloading
    var error by remember { mutableStateOf<String?>(null) }
    var needsPermission by remember { mutableStateOf(false) }

    // Back presses and outside taps dismiss the dialog only when the update is optional and no
    // download is running.
    AlertDialog(
        onDismissRequest = { if (!info.required && progress < 0f) onDismiss() },
        title = {
            Text(if (info.required) "Update required" else "FluxDM ${info.version} is available")
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (info.required) {
                    Text(
                        "This version of FluxDM needs updating before it can keep working.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                if (info.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text("What's new", style = MaterialTheme.typography.titleSmall)
                    Text(info.notes, color = Flux.colors.muted, style = MaterialTheme.typography.bodySmall)
                }
                // The bar appears as soon as Update is tapped, because progress is set to 0 before
                // the coroutine starts.
                if (progress >= 0f) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                }
                if (needsPermission) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Allow FluxDM to install apps on the screen that opened, " +
                            "then come back and tap Update.",
                        color = Flux.colors.warning, style = MaterialTheme.typography.bodySmall
                    )
                }
                if (error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(error!!, color = Flux.colors.danger, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = progress < 0f,
                onClick = {
                    if (!app.updates.canInstall()) {
                        // Without install permission, the dialog shows the hint and opens the
                        // settings screen instead of downloading. The user must tap Update again
                        // after returning.
                        needsPermission = true
                        app.updates.openInstallPermissionSettings()
                        return@TextButton
                    }
                    progress = 0f; error = null
                    scope.launch {
                        try {
                            // The callback writes each reported fraction into state, which drives
                            // the bar above.
                            val apk = app.updates.download(info) { progress = it }
                            app.updates.install(apk)
                            // Returning to -1 after handing the file to install re-enables the
                            // buttons in case the installer is left without installing.
                            progress = -1f
                        } catch (e: Exception) {
                            // Any failure resets the dialog to idle and shows the exception's
                            // message, or a fixed fallback when the message is null.
                            progress = -1f
                            error = e.message ?: "The update couldn't be downloaded."
                        }
                    }
                }
            ) { Text(if (progress >= 0f) "Downloading…" else "Update") }
        },
        dismissButton = {
            if (!info.required) TextButton(onClick = onDismiss, enabled = progress < 0f) {
                // A required update has no Later button, and the properties below also block back
                // presses and outside taps. Updating is then the only way out of the dialog.
                Text("Later")
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !info.required,
            dismissOnClickOutside = !info.required
        )
    )
}
