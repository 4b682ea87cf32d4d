/*
 * Draws the downloads list screen: a top bar with the active count and combined speed, a row of
 * filter chips each showing how many downloads match, and then either an empty-state message or a
 * lazy list of download rows. The caller supplies the download list and every action as callbacks.
 * The screen's only state is the selected filter. Each row takes its tile colours, status text,
 * action button and progress bar from the download's Status, and statusLine builds the text. The
 * filter rules are written twice, once for the shown list and once for the chip counts, so a
 * change to one must be made to the other.
 */
package com.misalix.fluxdm.ui

import android.text.format.DateUtils
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.misalix.fluxdm.engine.DownloadUi
import com.misalix.fluxdm.engine.Status
import com.misalix.fluxdm.engine.formatBytes
import com.misalix.fluxdm.engine.formatDuration
import com.misalix.fluxdm.ui.theme.Flux

/**
 * Apart from All, Downloading, Finished and Other, each name is compared directly with
 * DownloadUi.category, so it must match the category string exactly. Each name is also the chip's
 * visible label and the value saved as the selected filter.
 */
private val FILTERS = listOf("All", "Downloading", "Finished", "Video", "Music", "Documents", "Compressed", "Programs", "Other")

/* ---------- the screen ---------- */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(
    items: List<DownloadUi>,
    snackbar: SnackbarHostState,
    onAdd: () -> Unit,
    onBrowser: () -> Unit,
    onSettings: () -> Unit,
    onPause: (String) -> Unit,
    onResume: (String) -> Unit,
    onOpen: (DownloadUi) -> Unit,
    onDetails: (DownloadUi) -> Unit,
) {
    // rememberSaveable keeps the chosen filter name when the activity is recreated, such as on
    // rotation. Plain remember would reset it to All.
    var filter by rememberSaveable { mutableStateOf("All") }

    // This is recomputed only when the item list or the filter changes. Downloading means any
    // status other than Done, so Failed, Paused and Queued rows appear under it. Other also takes
    // the Images category, because no Images chip exists.
    val shown = remember(items, filter) {
        items.filter {
            when (filter) {
                "All" -> true
                "Downloading" -> it.status != Status.Done
                "Finished" -> it.status == Status.Done
                "Other" -> it.category == "Other" || it.category == "Images"
                else -> it.category == filter
            }
        }
    }

    // Both values are recomputed on every recomposition. For example, two active downloads at
    // 1500.0 and 500.0 bytes per second give 2 active and formatBytes(2000) per second in the
    // subtitle.
    val activeCount = items.count { it.isActive }
    val activeSpeed = items.filter { it.isActive }.sumOf { it.speed }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = Flux.colors.bg,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Downloads", style = MaterialTheme.typography.titleLarge)
                        // With nothing active the subtitle is left out. At 1 byte per second or
                        // less it shows only the count, without a speed.
                        if (activeCount > 0) {
                            Text(
                                if (activeSpeed > 1) "$activeCount active \u00b7 ${formatBytes(activeSpeed.toLong())}/s" else "$activeCount active",
                                style = MaterialTheme.typography.bodySmall,
                                color = Flux.colors.muted
                            )
                        }
                    }
                },
                actions = {
                    IconButton(onClick = onBrowser) { GlobeIcon() }
                    IconButton(onClick = onSettings) { GearIcon() }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Flux.colors.bg)
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onAdd,
                containerColor = Flux.colors.accent,
                contentColor = androidx.compose.ui.graphics.Color.White,
                icon = { AddIcon() },
                text = { Text("Add link") }
            )
        }
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {

            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(bottom = 8.dp)
            ) {
                // These predicates must stay in step with the ones in shown. For example, a Done
                // download in Video plus a Failed one in Images gives All 2, Downloading 1,
                // Finished 1, Video 1 and Other 1.
                items(FILTERS) { f ->
                    val count = when (f) {
                        "All" -> items.size
                        "Downloading" -> items.count { it.status != Status.Done }
                        "Finished" -> items.count { it.status == Status.Done }
                        "Other" -> items.count { it.category == "Other" || it.category == "Images" }
                        else -> items.count { it.category == f }
                    }
                    // Tapping a chip writes its name into filter. That recomputes shown and moves
                    // the highlight to that chip.
                    val selected = f == filter
                    FilterChip(
                        selected = selected,
                        onClick = { filter = f },
                        label = { downloadsFilterLabel(f, count) },
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true, selected = selected,
                            borderColor = Flux.colors.border,
                            selectedBorderColor = Flux.colors.accent
                        ),
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Flux.colors.surface,
                            labelColor = Flux.colors.muted,
                            selectedContainerColor = Flux.colors.accentSoft,
                            selectedLabelColor = Flux.colors.accent
                        )
                    )
                }
            }

            // A filter can match nothing even when items is not empty. The empty state then names
            // that filter.
            if (shown.isEmpty()) {
                EmptyState(filter)
            } else {
                // The 96dp bottom padding leaves space under the last row, where the floating Add
                // link button sits.
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying by id ties each row's composition to its download when the list
                    // changes order. Ids must be unique within shown, because Compose throws on
                    // duplicate keys.
                    items(shown, key = { it.id }) { d ->
                        DownloadRow(d, onPause, onResume, onOpen, onDetails)
                    }
                }
            }
        }
    }
}

/**
 * Shows a centred title and a hint. The title is "No downloads yet" under All, or otherwise names
 * the filter, for example "Nothing in Music".
 */
@Composable
private fun EmptyState(filter: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                if (filter == "All") "No downloads yet" else "Nothing in $filter",
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Share a link to FluxDM from any app, tap Add link, or open a site in the browser and tap Download on its video.",
                color = Flux.colors.muted,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/* ---------- a single download row ---------- */

@Composable
private fun DownloadRow(
    d: DownloadUi,
    onPause: (String) -> Unit,
    onResume: (String) -> Unit,
    onOpen: (DownloadUi) -> Unit,
    onDetails: (DownloadUi) -> Unit
) {
    val c = Flux.colors
    // Tapping a finished row hands it to onOpen. A row in any other status goes to onDetails.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = c.surface,
        border = BorderStroke(1.dp, c.border),
        modifier = Modifier
            .fillMaxWidth()
            .clickable { if (d.status == Status.Done) onOpen(d) else onDetails(d) }
    ) {
        Column(Modifier.padding(start = 12.dp, top = 12.dp, end = 4.dp, bottom = 12.dp)) {

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Done tiles use the success colours and Failed tiles use the danger colours.
                // Every other status gets CategoryTile's own defaults.
                when (d.status) {
                    Status.Done -> CategoryTile(d.category, c.success, c.successSoft)
                    Status.Failed -> CategoryTile(d.category, c.danger, c.dangerSoft)
                    else -> CategoryTile(d.category)
                }
                Spacer(Modifier.width(12.dp))

                Column(Modifier.weight(1f)) {
                    Text(
                        d.fileName,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(2.dp))
                    // Failed rows show their text in the danger colour. Two lines are allowed so
                    // that longer error texts from statusLine still fit.
                    Text(
                        statusLine(d),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (d.status == Status.Failed) c.danger else c.muted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Each status gets one action. Failed uses onResume as its retry, and Queued can
                // be paused like an active download. Merging has no action, but its 48dp spacer
                // matches the default IconButton size, so the file name column keeps the same
                // width as in other rows. A new Status value needs a branch here as well as in
                // statusLine.
                when (d.status) {
                    Status.Done -> IconButton(onClick = { onDetails(d) }) { DetailsIcon(c) }
                    Status.Failed -> IconButton(onClick = { onResume(d.id) }) { RetryIcon(c) }
                    Status.Downloading, Status.Connecting, Status.Queued ->
                        IconButton(onClick = { onPause(d.id) }) { PauseIcon() }
                    Status.Paused -> IconButton(onClick = { onResume(d.id) }) { ResumeIcon(c) }
                    Status.Merging -> Spacer(Modifier.width(48.dp))
                }
            }

            // Finished rows have no progress bar. Paused and Queued bars use the faint colour,
            // Failed bars use the danger colour, and all others use the accent colour.
            if (d.status != Status.Done) {
                Spacer(Modifier.height(10.dp))
                SmoothProgress(
                    progress = d.progress,
                    modifier = Modifier.padding(end = 8.dp),
                    color = when (d.status) {
                        Status.Failed -> c.danger
                        Status.Paused, Status.Queued -> c.faint
                        else -> c.accent
                    },
                    // Active downloads with no known progress yet show an indeterminate bar.
                    indeterminate = d.isActive && d.progress <= 0f
                )
            }
        }
    }
}

/**
 * Builds the one-line status text for a row, joining its parts with a middle dot.
 */
fun statusLine(d: DownloadUi): String {
    // The size part is "downloaded of total" when the total is known. Otherwise it is just the
    // downloaded amount, or empty when nothing has arrived yet.
    val size = when {
        d.totalBytes > 0 -> "${formatBytes(d.downloadedBytes)} of ${formatBytes(d.totalBytes)}"
        d.downloadedBytes > 0 -> formatBytes(d.downloadedBytes)
        else -> ""
    }
    return when (d.status) {
        // Each part is added only when known: progress above 0, a non-empty size, a speed above 1
        // byte per second and an ETA of 0 or more. A progress of 0.4299 shows as 42% because toInt
        // truncates. With no parts at all, the text falls back to "Downloading…".
        Status.Downloading -> buildList {
            if (d.progress > 0f) add("${(d.progress * 100).toInt()}%")
            if (size.isNotEmpty()) add(size)
            if (d.speed > 1.0) add("${formatBytes(d.speed.toLong())}/s")
            if (d.etaSeconds >= 0) add("${formatDuration(d.etaSeconds)} left")
        }.joinToString(" \u00b7 ").ifEmpty { "Downloading\u2026" }
        // A note on the download replaces the default waiting text.
        Status.Queued -> d.note ?: "Waiting for a free slot"
        Status.Connecting -> "Connecting\u2026"
        // Null entries are dropped before joining. A non-resumable download that already has bytes
        // gives, for example, "Paused · <size> · starts over when resumed". With no bytes it gives
        // just "Paused".
        Status.Paused -> listOf(
            "Paused",
            size.ifEmpty { null },
            if (!d.resumable && d.downloadedBytes > 0) "starts over when resumed" else null
        ).filterNotNull().joinToString(" \u00b7 ")
        // The wording depends only on the file name: any case of .mp3 at the end counts as audio
        // conversion.
        Status.Merging -> if (d.fileName.endsWith(".mp3", ignoreCase = true))
            "Making the MP3\u2026" else "Joining picture and sound\u2026"
        Status.Failed -> d.error ?: "Failed"
        // The parts are the total size when known, then the quality label, then a relative time
        // such as "5 minutes ago". That time uses finishedAt, or createdAt when finishedAt is 0 or
        // less. DateUtils reads both as epoch milliseconds.
        Status.Done -> listOf(
            if (d.totalBytes > 0) formatBytes(d.totalBytes) else null,
            d.qualityLabel,
            DateUtils.getRelativeTimeSpanString(d.finishedAt.takeIf { it > 0 } ?: d.createdAt).toString()
        ).filterNotNull().joinToString(" \u00b7 ")
    }
}

/** A filter chip's click: selects its category. */
fun downloadsFilterAction(category: String, filter: MutableState<String>): () -> Unit = { filter.value = category }

/** A filter chip's text: the category, and its count when there is any. */
@Composable
fun downloadsFilterLabel(category: String, count: Int) {
    Text(if (count > 0) "$category \u00b7 $count" else category)
}
