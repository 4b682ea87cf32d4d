package com.misalix.fluxdm

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.misalix.fluxdm.ui.AddRequest
import com.misalix.fluxdm.ui.AddSheet
import com.misalix.fluxdm.ui.extractUrl
import com.misalix.fluxdm.ui.theme.FluxTheme

/**
 * Receives shared text and viewed http(s) links and shows the add sheet for them.
 * Without a valid cached license the link is handed to MainActivity instead.
 */
class ShareActivity : ComponentActivity() {

    private val app: FluxApp get() = application as FluxApp

    /** The link shown in the add sheet; replaced when a newer one arrives. */
    private var request by mutableStateOf<AddRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is edge to edge before any content is
        // attached.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val incoming = requestFrom(intent)
        if (incoming == null) {
            Toast.makeText(this, "There's no link to download in what was shared.", Toast.LENGTH_LONG)
                .show()
            finish()
            return
        }
        // Without a valid license, pass the link on to MainActivity instead.
        if (!app.license.checkCached().ok) {
            // Only the extracted URL is forwarded, sent as a plain-text share so MainActivity
            // reads it the way it reads any shared text.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .setAction(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, incoming.url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            finish()
            return
        }

        request = incoming
        setContent {
            // Follow the app's theme setting.
            val settings = app.prefs.settings.collectAsState()
            FluxTheme(settings.value.theme) {
                // request is set before setContent and only ever replaced with a non-null value,
                // so this check only narrows the type.
                val req = request ?: return@FluxTheme
                AddSheet(
                    request = req,
                    onDismiss = { finish() },
                    onStarted = {
                        Toast.makeText(this, "Downloading in FluxDM. Progress is in the notification.",
                            Toast.LENGTH_SHORT).show()
                        finish()
                    },
                    onOpenInBrowser = { url ->
                        // Let MainActivity open the link in its browser.
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .putExtra(MainActivity.EXTRA_BROWSE, url)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        finish()
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A second share while this is open: take the newest.
        requestFrom(intent)?.let { request = it }
    }

    private fun requestFrom(intent: Intent?): AddRequest? {
        intent ?: return null
        val raw = when (intent.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)?.let(::extractUrl)
            // Only links starting with "http" pass, which covers both http and https; a content or
            // ftp link gives null and the share is rejected.
            Intent.ACTION_VIEW -> intent.data?.toString()?.takeIf { it.startsWith("http") }
            else -> null
        } ?: return null

        return AddRequest(
            url = raw,
            title = intent.getStringExtra(Intent.EXTRA_SUBJECT)
                ?: intent.getStringExtra(Intent.EXTRA_TITLE),
            preferred = app.prefs.getString("lastFormat"),
            autoStartFiles = !app.prefs.current.askBeforeStart,
        )
    }
}
