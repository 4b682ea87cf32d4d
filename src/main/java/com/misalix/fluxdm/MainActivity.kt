package com.misalix.fluxdm

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.misalix.fluxdm.engine.DownloadUi
import com.misalix.fluxdm.engine.Publisher
import com.misalix.fluxdm.license.LicenseProblem
import com.misalix.fluxdm.ui.AddRequest
import com.misalix.fluxdm.ui.AddSheet
import com.misalix.fluxdm.ui.BrowserScreen
import com.misalix.fluxdm.ui.BrowserState
import com.misalix.fluxdm.ui.DetailsSheet
import com.misalix.fluxdm.ui.DownloadsScreen
import com.misalix.fluxdm.ui.LicenseScreen
import com.misalix.fluxdm.ui.SettingsScreen
import com.misalix.fluxdm.ui.UpdateDialog
import com.misalix.fluxdm.ui.extractUrl
import com.misalix.fluxdm.ui.theme.FluxTheme
import com.misalix.fluxdm.update.UpdateInfo
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The whole app renders from here. Two jobs:
 *
 *  1. Receive work: a share from another app, a link opened from a browser,
 *     or a link we spotted on the clipboard.
 *  2. Show it: the download list, the browser, the add sheet, the details
 *     sheet, and settings.
 *
 * Navigation is a single state value rather than a navigation library.
 */
class MainActivity : ComponentActivity() {

    private val app get() = application as FluxApp

    /** A link the user is being asked about. Drives the add sheet. */
    private var pendingAdd by mutableStateOf<AddRequest?>(null)

    /** A clipboard link we noticed, offered once and remembered. */
    private var clipOffer by mutableStateOf<String?>(null)

    private var licensed by mutableStateOf(false)
    private var licenseMessage by mutableStateOf<String?>(null)

    private var browseUrl by mutableStateOf<String?>(null) // resolved from intents, handed to the browser

    /**
     * The result is ignored; the app carries on whether or not the permissions were granted.
     */
    private val askPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Paint a decision immediately from the cached result.
        val first = app.license.checkCached()
        licensed = first.ok
        // NotActivated is the normal state before first activation, so it shows no error message.
        if (!first.ok && first.problem != LicenseProblem.NotActivated) {
            licenseMessage = first.message
        }

        val permissions = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // On API 29 to 32 neither permission applies, the list is empty, and no prompt appears.
        if (permissions.isNotEmpty()) askPermission.launch(permissions.toTypedArray())

        // At most once every 12 hours, and only once already licensed.
        lifecycleScope.launch {
            // Unlicensed users never reach the remote check from here.
            if (!licensed) return@launch
            val last = app.prefs.getLong("lastLicenseCheck")
            // 43,200,000 ms is 12 hours, so a launch within 12 hours of the last recorded check
            // skips the network call.
            if (System.currentTimeMillis() - last < 43_200_000L) return@launch

            val result = app.license.validate()
            // The timestamp moves on success and on a network failure. A network failure therefore
            // waits out the next 12-hour window, while any other failure tries again on the next
            // launch.
            if (result.ok || result.problem == LicenseProblem.Network) {
                app.prefs.putLong("lastLicenseCheck", System.currentTimeMillis())
            }
            // Only a hard failure or too long offline takes the licence away. Other failed results
            // leave the cached decision in place.
            if (result.isHardFailure() || result.problem == LicenseProblem.OfflineTooLong) {
                licensed = false
                licenseMessage = result.message
            }
        }

        // Handling the intent before setContent means the first composition already sees
        // pendingAdd or browseUrl.
        handleIntent(intent)

        setContent {
            val settings by app.prefs.settings.collectAsState()
            FluxTheme(settings.theme) {
                // Nothing but the licence screen shows until this install is licensed.
                if (licensed) App() else LicenseScreen(licenseMessage) { licensed = true }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    // --- inbound links ---------------------------------------------------------------------

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        // Our own "open this in the built-in browser" signal.
        intent.getStringExtra(EXTRA_BROWSE)?.let {
            browseUrl = it
            // Removing the extra means the same intent, if handled again, does not reopen the
            // browser. The early return also gives the browse extra priority over any action.
            intent.removeExtra(EXTRA_BROWSE)
            return
        }

        val url = when (intent.action) {
            Intent.ACTION_SEND ->
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { extractUrl(it) } ?: return
            // startsWith("http") accepts both http and https links. Other schemes are ignored.
            Intent.ACTION_VIEW -> (intent.data?.toString() ?: return)
                .takeIf { it.startsWith("http") } ?: return
            else -> return
        }

        val name = intent.getStringExtra(Intent.EXTRA_SUBJECT)
            ?: intent.getStringExtra(Intent.EXTRA_TITLE)

        // With askBeforeStart off, the request is marked to start at once.
        pendingAdd = AddRequest(
            url = url,
            title = name,
            autoStartFiles = !app.prefs.current.askBeforeStart,
        )
        // Only honour the intent once.
        intent.action = null
    }

    // --- clipboard -------------------------------------------------------------------------

    /** Read the clipboard only on an actual focus gain, not in the background. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // While the add sheet is open, the clipboard is not read, so no second offer can compete
        // with it.
        if (hasFocus && app.prefs.current.watchClipboard && pendingAdd == null) {
            val cm = getSystemService(ClipboardManager::class.java) ?: return
            // Any failure to read the clip, including an empty clip, counts as no text.
            val text = runCatching {
                cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()
            }.getOrNull() ?: return

            val url = extractUrl(text) ?: return
            // Each URL is offered once. The last one is stored in prefs, so this holds across
            // restarts.
            if (url == app.prefs.getString("lastClipOffered")) return
            app.prefs.putString("lastClipOffered", url)
            clipOffer = url
        }
    }

    // --- UI --------------------------------------------------------------------------------

    @Composable
    private fun App() {
        val downloads by app.downloads.ui.collectAsState()
        val snack = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()

        /** Show a confirmation in the snackbar. */
        fun toast(msg: String) {
            scope.launch { snack.showSnackbar(msg) }
        }

        // This uses plain remember, so after the activity is recreated the app starts again on the
        // download list.
        var screen by remember { mutableStateOf(Screen.Downloads) }
        var browserStart by remember { mutableStateOf<String?>(null) }
        var selected by remember { mutableStateOf<String?>(null) }
        var update by remember { mutableStateOf<UpdateInfo?>(null) }

        // Remembered here, above the screen switch, so the browser keeps its state when the user
        // leaves it for another screen and comes back.
        val browser = remember { BrowserState(this) }

        // Check for updates once at start, then again every few hours.
        LaunchedEffect(Unit) {
            while (true) {
                // A null result keeps whatever update is already pending. A dialog the user
                // dismissed stays dismissed until a check returns something.
                update = app.updates.check() ?: update
                // 6 × 3,600,000 ms is 6 hours.
                delay(6 * 3_600_000L)
            }
        }

        // Links meant for the built-in browser land here.
        LaunchedEffect(browseUrl) {
            val url = browseUrl ?: return@LaunchedEffect
            // Clearing the value first lets a later intent with the same URL change the key again
            // and reopen the browser.
            browseUrl = null
            browserStart = url
            screen = Screen.Browser
        }

        // The clipboard moment: a quiet snackbar, not an interruption.
        LaunchedEffect(clipOffer) {
            val url = clipOffer ?: return@LaunchedEffect
            val result = snack.showSnackbar(
                message = "Download the link you copied?",
                actionLabel = "Download",
                duration = SnackbarDuration.Long,
            )
            // Cleared only once answered: clearing the key sooner would cancel this effect and
            // dismiss the snackbar.
            clipOffer = null
            // Only the URL is known here, so the request leaves the other fields at their
            // defaults.
            if (result == SnackbarResult.ActionPerformed) pendingAdd = AddRequest(url)
        }

        when (screen) {
            Screen.Downloads -> DownloadsScreen(
                items = downloads,
                snackbar = snack,
                onAdd = { pendingAdd = AddRequest() },
                onBrowser = { browserStart = null; screen = Screen.Browser },
                onSettings = { screen = Screen.Settings },
                onPause = { app.downloads.pause(it) },
                onResume = { app.downloads.start(it) },
                onOpen = { open(it) },
                onDetails = { selected = it.id },
            )

            Screen.Browser -> BrowserScreen(
                state = browser,
                startUrl = browserStart,
                onClose = { screen = Screen.Downloads },
                onDownload = { pendingAdd = it },
            )

            Screen.Settings -> SettingsScreen(
                onBack = { screen = Screen.Downloads },
                onUpdate = { update = it },
                onDeactivated = { licensed = false },
                onMessage = ::toast,
            )
        }

        // The download list holds its own snackbar host; the other screens show confirmations here.
        if (screen != Screen.Downloads) {
            Box(Modifier.fillMaxSize().navigationBarsPadding(), contentAlignment = Alignment.BottomCenter) {
                SnackbarHost(snack)
            }
        }

        // --- sheets & dialogs ---------------------------------------------------------------

        pendingAdd?.let { request ->
            AddSheet(
                request = request,
                onDismiss = { pendingAdd = null },
                onStarted = { id ->
                    pendingAdd = null
                    // From the browser, stay put and confirm in the snackbar.
                    // From everywhere else, take the user to the download list
                    // so the thing they just added is visible.
                    if (screen == Screen.Browser) {
                        // In the browser, the confirmation appears in the snackbar rather than as
                        // a system toast.
                        toast("Downloading. It's in your list.")
                    } else {
                        screen = Screen.Downloads
                    }
                },
                onOpenInBrowser = {
                    pendingAdd = null
                    browserStart = it
                    screen = Screen.Browser
                },
            )
        }

        selected?.let { id ->
            val d = downloads.firstOrNull { it.id == id }
            if (d == null) {
                // The row this sheet was about has gone. A sheet with nothing
                // to show is worse than no sheet, so close it.
                LaunchedEffect(id) { if (selected == id) selected = null }
            } else {
                DetailsSheet(
                    d = d,
                    onDismiss = { selected = null },
                    onPause = { app.downloads.pause(id) },
                    onResume = { app.downloads.start(id) },
                    onRestart = { app.downloads.restart(id) },
                    onOpen = { open(d) },
                    onShare = { share(d) },
                    onCopyLink = {
                        getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText("link", d.url))
                        // We wrote it; do not then ask whether to download it.
                        app.prefs.putString("lastClipOffered", d.url)
                        toast("Link copied")
                    },
                    onRemove = { deleteFile ->
                        selected = null
                        app.downloads.remove(id, deleteFile)
                    },
                )
            }
        }

        update?.let { info ->
            UpdateDialog(info) { update = null }
        }
    }

    // --- opening files ---------------------------------------------------------------------

    private fun open(d: DownloadUi) {
        // A download with no saved URI has nothing to open, so the tap does nothing.
        val uri = d.savedUri?.let { Uri.parse(it) } ?: return
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, Publisher.mimeOf(d.fileName))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        } catch (e: ActivityNotFoundException) {
            // No handler registered for this type. Say it plainly instead of
            // silently doing nothing.
            val what = d.fileName.substringAfterLast('.').uppercase(Locale.ROOT)
            Toast.makeText(this, "No app on this phone opens $what files.", Toast.LENGTH_LONG).show()
        }
    }

    private fun share(d: DownloadUi) {
        val uri = d.savedUri?.let { Uri.parse(it) } ?: return
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType(Publisher.mimeOf(d.fileName))
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                d.fileName,
            ),
        )
    }

    companion object {
        /** Extra telling this activity to open a URL in the built-in browser. */
        const val EXTRA_BROWSE = "com.misalix.fluxdm.BROWSE"
    }
}
