/*
 * A bottom sheet that takes a link, checks it through the app's probe, and turns the result into a
 * NewDownload that goes to app.downloads.add, reporting the new id through onStarted. The
 * composable holds the link, the current Look, the editable file name and the chosen format in
 * remembered state. Incrementing probeAttempt restarts the LaunchedEffect, which moves the Look
 * through Checking to Found or Problem. Video-site links also get quick buttons that call
 * quickStart with whatever the probe has found so far. pickDefault chooses the preselected format
 * both after a probe and for the quick HQ button, and toNewDownload maps a probe result plus a
 * format id onto the matching kind of download.
 */
package com.misalix.fluxdm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.Settings
import com.misalix.fluxdm.engine.Categories
import com.misalix.fluxdm.engine.FileNames
import com.misalix.fluxdm.engine.FormatOption
import com.misalix.fluxdm.engine.Kind
import com.misalix.fluxdm.engine.LinkInfo
import com.misalix.fluxdm.engine.NetErrors
import com.misalix.fluxdm.engine.NewDownload
import com.misalix.fluxdm.engine.Spotify
import com.misalix.fluxdm.engine.YtDlp
import com.misalix.fluxdm.engine.formatBytes
import com.misalix.fluxdm.ui.theme.Flux
import java.io.IOException
import kotlinx.coroutines.ensureActive

/**
 * "Download this?" — checks a link, shows what it is and lets the user fix the
 * name or pick a format before the download starts.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AddSheet(
    request: AddRequest,
    onDismiss: () -> Unit,
    onStarted: (String) -> Unit,
    onOpenInBrowser: (String) -> Unit
) {
    // Flux.colors supplies the surface, muted, danger and warning colours used throughout the
    // sheet.
    val c = Flux.colors
    val context = LocalContext.current
    // The cast requires the application object to be a FluxApp, and throws a ClassCastException
    // otherwise; downloads, probe and prefs are all reached through it.
    val app = context.applicationContext as FluxApp
    val clipboard = LocalClipboardManager.current

    // None of these remember calls has keys, so request is read only on first composition; a later
    // recomposition with a different request keeps the old state.
    var url by remember { mutableStateOf(request.url) }
    var look by remember {
        // A preset request arrives already probed, so it opens straight on Found and no probe
        // runs, matching probeAttempt starting at 0.
        mutableStateOf<Look>(request.preset?.let { Look.Found(it) } ?: Look.Idle)
    }
    var fileName by remember { mutableStateOf(request.preset?.fileName ?: "") }
    // The preselection comes from the preset's own options list, the same list object that
    // Look.Found shows, so the chips' identity check against chosen works.
    var chosen by remember { mutableStateOf(request.preset?.options?.let { pickDefault(it, request.preferred) }) }

    // Bumped to probe the link again.
    var probeAttempt by remember { mutableIntStateOf(if (request.url.isBlank() || request.preset != null) 0 else 1) }

    // Collected as state so the HQ label, the hint text and quickStart always see the current
    // preferred height and label.
    val settings by app.prefs.settings.collectAsState()

    // A video link gets quick buttons that don't wait for its qualities.
    val quick = request.preset == null &&
        YtDlp.isVideoSite(url) && !Spotify.isSpotify(url)
    // When quick is true, the full state view below stays hidden until this is toggled on,
    // although the probe still runs behind the quick buttons.
    var showAll by remember { mutableStateOf(false) }

    // Probes the link on each attempt. A plain file from an auto-start request
    // starts downloading right away instead of showing its details.
    LaunchedEffect(probeAttempt) {
        // Attempt 0 means nothing to probe, either because the link is blank or because a preset
        // was given. Any other value is a real attempt, and because the effect is keyed on
        // probeAttempt, each increment cancels the running probe and starts a new one.
        if (probeAttempt == 0) return@LaunchedEffect
        // While Checking, editing the link field does not reset look to Idle, so the spinner stays
        // until this probe finishes.
        look = Look.Checking
        try {
            // The link is the current url state, while referrer, cookies, user agent and title
            // always come from the original request.
            val info = app.downloads.probe.probe(
                rawUrl = url,
                referrer = request.referrer,
                cookies = request.cookies,
                userAgent = request.userAgent,
                title = request.title
            )
            // A successful probe overwrites any name the user typed and resets the chosen format
            // to the new options' default.
            fileName = info.fileName
            chosen = pickDefault(info.options, request.preferred)
            // Auto-start only applies to a plain file with no format choices. A file with options,
            // or any site or captured link, still shows its details so the user can choose.
            if (request.autoStartFiles &&
                info.kind == Kind.File &&
                info.options.isEmpty()
            ) {
                // A null format id makes toNewDownload keep the file's own extension and pass no
                // quality label.
                onStarted(app.downloads.add(toNewDownload(info, fileName, null)))
            } else {
                look = Look.Found(info)
            }
        } catch (e: Exception) {
            // A check cancelled by a newer one (Try again, a paste, Go) ends here without a problem.
            ensureActive()
            // Network failures get a description from NetErrors that also receives the link. Any
            // other failure shows its own message, or the fixed fallback when it has none.
            val message = if (e is IOException) {
                NetErrors.describe(e, url)
            } else {
                e.message ?: "That link couldn't be checked."
            }
            // The flag passed with the message is true only for links not recognised as a video
            // site.
            look = Look.Problem(message, !YtDlp.isVideoSite(url))
        }
    }

    // skipPartiallyExpanded makes the sheet open fully rather than stopping at half height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.surface
    ) {
        // Scrolling plus imePadding and navigationBarsPadding keep the lower buttons reachable
        // above the keyboard and system bars.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp)
                .navigationBarsPadding()
                .imePadding()
        ) {
            Text("Download", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // Typing trims the text and drops a finished result back to Idle so Continue
            // reappears. The Go key only probes when the text starts with "http".
            OutlinedTextField(
                value = url,
                onValueChange = {
                    url = it.trim()
                    if (look !is Look.Checking) look = Look.Idle
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Link") },
                trailingIcon = {
                    IconButton(onClick = {
                        clipboard.getText()?.text?.trim()?.let {
                            // A paste replaces the link and probes at once; an empty or null
                            // clipboard leaves everything unchanged.
                            url = it
                            probeAttempt++
                        }
                    }) {
                        Icon(Icons.Rounded.ContentPaste, "Paste")
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go
                ),
                keyboardActions = KeyboardActions(onGo = {
                    if (url.startsWith("http")) probeAttempt++
                }),
                singleLine = true
            )

            Spacer(Modifier.height(12.dp))

            if (quick) {
                // The title falls back from the probe's title, to a non-blank request title, to
                // the word "Video", so the quick buttons can show something before any probe
                // finishes.
                val info = (look as? Look.Found)?.info
                val title = info?.title ?: request.title?.takeIf(String::isNotBlank) ?: "Video"

                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2
                )
                Spacer(Modifier.height(12.dp))

                // HQ uses the best the site offers when it is known, or the
                // preferred height when it isn't.
                Button(
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    onClick = {
                        quickStart(request, app, onStarted, look as? Look.Found, settings, url, audioOnly = false)
                    }
                ) { Text("HQ Video · ${settings.preferredLabel}") }

                Spacer(Modifier.height(8.dp))

                // Both quick buttons receive the Look only if it is Found; while Checking or after
                // a Problem they start from settings alone.
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    onClick = {
                        quickStart(request, app, onStarted, look as? Look.Found, settings, url, audioOnly = true)
                    }
                ) {
                    Icon(Icons.Rounded.MusicNote, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Download as MP3")
                }

                Spacer(Modifier.height(4.dp))

                // The label gains an ellipsis while the probe is still running, hinting that
                // opening the list now will show the spinner.
                TextButton(
                    onClick = { showAll = !showAll },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        when {
                            showAll -> "Fewer choices"
                            look is Look.Checking -> "All qualities…"
                            else -> "All qualities"
                        }
                    )
                }

                // The hint replaces the full list while it is collapsed; expanding it swaps the
                // hint for a spacer.
                if (!showAll) {
                    Text(
                        "HQ Video picks ${settings.preferredLabel}, or the best below it. Change it in Settings.",
                        color = c.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    Spacer(Modifier.height(8.dp))
                }
            }

            // The state view is shown for every non-quick link, and for quick links only after All
            // qualities is opened.
            if (!quick || showAll) when (val state = look) {
                // "http" as a prefix also admits https links; anything else keeps Continue
                // disabled.
                Look.Idle -> {
                    Button(
                        enabled = url.startsWith("http"),
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { probeAttempt++ }
                    ) { Text("Continue") }
                }

                // The message cases are tried in order, so a Spotify link always gets the Spotify
                // text even while quick buttons are showing.
                Look.Checking -> Row(
                    Modifier.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        when {
                            Spotify.isSpotify(url) -> "Reading the songs from Spotify…"
                            quick -> "Finding all qualities… (HQ Video and MP3 above don't need to wait)"
                            YtDlp.isVideoSite(url) -> "Finding the video's qualities…"
                            else -> "Checking the link…"
                        },
                        color = c.muted
                    )
                }

                is Look.Problem -> {
                    // Try again re-probes the same link; Open in browser passes the current link
                    // text out through onOpenInBrowser.
                    Text(state.message, color = c.danger, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { probeAttempt++ }) {
                            Text("Try again")
                        }
                        Button(onClick = { onOpenInBrowser(url) }) {
                            Text("Open in browser")
                        }
                    }
                }

                is Look.Found -> {
                    val info = state.info

                    // Only a result with more than one track shows the song list. A single Spotify
                    // track still shows the name field, which later becomes its MP3 name.
                    if (info.tracks.size > 1) {
                        SpotifyList(info)
                    } else {
                        OutlinedTextField(
                            value = fileName,
                            onValueChange = { fileName = it },
                            label = { Text("File name") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                    }

                    Spacer(Modifier.height(8.dp))

                    // The summary line comes from describe, which depends only on the link's kind,
                    // size, resumability and tracks.
                    Text(
                        describe(info),
                        color = c.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Copied to a local so the null check allows it to be passed as non-null text.
                    val note = info.note
                    if (note != null) {
                        Spacer(Modifier.height(4.dp))
                        Text(note, color = c.warning, style = MaterialTheme.typography.bodySmall)
                    }

                    // No chips appear when the probe found no formats; chosen then stays null and
                    // toNewDownload uses its defaults.
                    if (info.options.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Format",
                            color = c.muted,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Spacer(Modifier.height(6.dp))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Selection compares by identity, so a chip is only highlighted when
                            // chosen is that exact option object from this list.
                            info.options.forEach { option ->
                                FilterChip(
                                    selected = chosen === option,
                                    onClick = { chosen = option },
                                    label = { Text(option.label) }
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(16.dp))
                    Button(
                        enabled = fileName.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            if (info.tracks.isNotEmpty()) {
                                // Every Spotify track becomes its own MP3 download;
                                // the first one is reported as started.
                                val ids = info.tracks.map { track ->
                                    val name = if (info.tracks.size == 1) {
                                        // With a single track the user's edited name is kept, with
                                        // an mp3 extension added through withExtension.
                                        FileNames.withExtension(FileNames.sanitize(fileName), "mp3")
                                    } else {
                                        // With several tracks each file is named from the track's
                                        // display name; the name field is not used.
                                        FileNames.sanitize(track.displayName) + ".mp3"
                                    }
                                    // Each track goes in as its own site download of its
                                    // searchUrl, carrying the track itself as meta.
                                    app.downloads.add(
                                        NewDownload(
                                            url = track.searchUrl,
                                            fileName = name,
                                            kind = Kind.Site,
                                            format = "mp3",
                                            qualityLabel = "MP3 · 320 kbps · Spotify",
                                            meta = track
                                        )
                                    )
                                }
                                // first() cannot fail here because this branch only runs when
                                // tracks is not empty.
                                onStarted(ids.first())
                                return@Button
                            }
                            val id = app.downloads.add(toNewDownload(info, fileName, chosen?.id))
                            chosen?.let {
                                // Only height ids beginning with "h" and "mp3" are stored as
                                // lastFormat, so other choices such as "best" or "file" never
                                // replace the remembered format.
                                it.id
                                    .takeIf { id -> id.startsWith("h") || id == "mp3" }
                                    ?.let { id -> app.prefs.putString("lastFormat", id) }
                            }
                            onStarted(id)
                        }
                    ) {
                        // The button counts all tracks, including those the list hides after the
                        // sixth.
                        Text(if (info.tracks.size > 1) "Download all ${info.tracks.size}" else "Download")
                    }
                }
            }
        }
    }
}

/**
 * Starts a video download without waiting for its qualities. `found` is whatever
 * the probe already found, if anything; without it the preferred height or "best"
 * is asked for.
 */
private fun quickStart(
    request: AddRequest,
    app: FluxApp,
    onStarted: (String) -> Unit,
    found: Look.Found?,
    settings: Settings,
    url: String,
    audioOnly: Boolean
) {
    val info = found?.info
    val height = settings.preferredHeight
    // For video, pickDefault gets "h" plus the preferred height, or null when the height is 0, and
    // an audio result is discarded. For example, with height 1080 and options h2160, h1080, h720
    // and mp3, the pick is h1080. With only h2160 available, nothing is at or under 1080, so it
    // falls back to the first non-audio option, h2160.
    val best = if (audioOnly) {
        info?.options?.firstOrNull { it.id == "mp3" }
    } else {
        info?.options?.let { options ->
            pickDefault(options, if (height > 0) "h$height" else null)?.takeIf { !it.audio }
        }
    }
    // The format id is decided in order: mp3 for audio, then the picked option, then "h" plus the
    // preferred height, and finally "best" when no height is set.
    val id = when {
        audioOnly -> "mp3"
        best != null -> best.id
        height > 0 -> "h$height"
        else -> "best"
    }
    // Without a probe result the name is built from the request title with an mp4 extension, and
    // the download is marked with autoName.
    val name = info?.fileName ?: FileNames.fromTitle(request.title, "mp4")
    val newId = app.downloads.add(
        NewDownload(
            url = url,
            fileName = if (audioOnly) FileNames.withExtension(name, "mp3") else name,
            kind = Kind.Site,
            referrer = request.referrer,
            cookies = request.cookies,
            userAgent = request.userAgent,
            format = id,
            qualityLabel = if (audioOnly) "MP3 · 320 kbps" else best?.label
                ?: "HQ · up to ${settings.preferredLabel}",
            autoName = info == null
        )
    )
    // The new id is reported immediately; no probe has to finish first.
    onStarted(newId)
}

/**
 * Lists at most six track names. With ten tracks, six are shown followed by "and 4 more".
 */
@Composable
private fun SpotifyList(info: LinkInfo) {
    val c = Flux.colors
    Text(info.title, style = MaterialTheme.typography.titleMedium)
    Text(
        "${info.tracks.size} songs from Spotify",
        color = c.muted,
        style = MaterialTheme.typography.bodySmall
    )
    Spacer(Modifier.height(8.dp))
    // Index i starts at 0, so the visible numbering starts at 1.
    info.tracks.take(6).forEachIndexed { i, track ->
        Text(
            "${i + 1}.  ${track.displayName}",
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    if (info.tracks.size > 6) {
        Text(
            "and ${info.tracks.size - 6} more",
            color = c.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The format to preselect: the exact preferred id, else for an "h" height the
 * tallest option at or under it, else the first video option, else the first one.
 */
private fun pickDefault(options: List<FormatOption>, preferred: String?): FormatOption? =
    options.firstOrNull { it.id == preferred }
        ?: preferred?.removePrefix("h")?.toIntOrNull()?.takeIf { preferred?.startsWith("h") == true }?.let { wanted ->
            options.filter { it.id.startsWith("h") }
                .mapNotNull { option -> option.id.removePrefix("h").toIntOrNull()?.let { it to option } }
                .filter { (height, _) -> height <= wanted }
                .maxByOrNull { it.first }
                ?.second
        }
        ?: options.firstOrNull { !it.audio }
        ?: options.firstOrNull()

/** Plain-language facts about what kind of thing this link is. */
private fun describe(info: LinkInfo): String = when (info.kind) {
    // A file shows its formatted size when it is above 0, its resume support, and its category;
    // listOfNotNull drops the category when fromFileName gives null.
    Kind.File -> listOfNotNull(
        if (info.size > 0) formatBytes(info.size) else "Size unknown",
        if (info.resumable) "can pause and resume" else "can't resume after a pause",
        Categories.fromFileName(info.fileName)
    ).joinToString(" · ")
    // A site link with tracks is described as a Spotify song, whatever the number of tracks.
    Kind.Site -> when {
        info.tracks.isNotEmpty() -> "Song from Spotify · saved as MP3 with its title, artist and cover"
        else -> "Video · pick a quality, or MP3 for just the sound"
    }
    // Captured links come from a page's player, and the text tells the user that picture and sound
    // are joined afterwards.
    Kind.Captured -> "Video from the page's player · picture and sound are joined after downloading"
}

private fun toNewDownload(info: LinkInfo, fileName: String, formatId: String?): NewDownload {
    // Only the exact id "mp3" counts as audio; null and every other id are handled as video or a
    // plain file.
    val isAudio = formatId == "mp3"
    // For a plain file the extension comes from the user's name, or from the probe's name when the
    // user left it off; other kinds get mp4. For example, if the user types "report" for a probed
    // "report.pdf", pdf is asked for.
    val ext = when {
        isAudio -> "mp3"
        info.kind == Kind.File -> FileNames.extensionOf(fileName).ifEmpty {
            FileNames.extensionOf(info.fileName)
        }
        else -> "mp4"
    }
    // If neither name has an extension, "bin" is used so the name always gets one.
    val name = FileNames.withExtension(FileNames.sanitize(fileName), ext.ifEmpty { "bin" })
    // The "file" id never gets a label; any other id takes the label of the matching option, or
    // null when no option matches.
    val label = if (formatId == "file") null else info.options.find { it.id == formatId }?.label

    // MP3 from a captured player goes through the site path, using the separate
    // audio stream when there is one.
    if (info.kind == Kind.Captured && isAudio) {
        // The separate audio stream is downloaded when there is one, otherwise the captured URL
        // itself; cookies are not passed on this path.
        return NewDownload(
            url = info.audioUrl ?: info.url,
            fileName = name,
            kind = Kind.Site,
            referrer = info.referrer,
            userAgent = info.userAgent,
            format = "mp3",
            qualityLabel = "MP3 · 320 kbps"
        )
    }

    // A captured video carries its separate audio URL so both can be joined.
    if (info.kind == Kind.Captured) {
        // Captured video keeps its own kind and no format id, and passes the audio URL for the
        // later join.
        return NewDownload(
            url = info.url,
            fileName = name,
            kind = Kind.Captured,
            referrer = info.referrer,
            userAgent = info.userAgent,
            qualityLabel = label,
            audioUrl = info.audioUrl
        )
    }

    // Site links default to "best" when no format was chosen.
    if (info.kind == Kind.Site) {
        return NewDownload(
            url = info.url,
            fileName = name,
            kind = Kind.Site,
            referrer = info.referrer,
            cookies = info.cookies,
            userAgent = info.userAgent,
            format = formatId ?: "best",
            qualityLabel = if (isAudio) "MP3 · 320 kbps" else label
        )
    }

    // Plain files pass the probed size and resume support; when mp3 is asked for, the size is
    // given as -1 and the format and label are set.
    return NewDownload(
        url = info.url,
        fileName = name,
        kind = Kind.File,
        totalBytes = if (isAudio) -1 else info.size,
        resumable = info.resumable,
        referrer = info.referrer,
        cookies = info.cookies,
        userAgent = info.userAgent,
        format = if (isAudio) "mp3" else null,
        qualityLabel = if (isAudio) "MP3 · 320 kbps" else null
    )
}

/** The first web link in a blob of text, without trailing punctuation. */
fun extractUrl(text: String): String? =
    Regex("""https?://[^\s"'<>]+""", RegexOption.IGNORE_CASE)
        .find(text)?.value?.trimEnd('.', ',', ')', ']', '!', '?')
