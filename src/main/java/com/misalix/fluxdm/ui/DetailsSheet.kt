/*
 * Shows a modal bottom sheet for one download, built from the DownloadUi it is given: a header, a
 * progress block that is hidden once the download is done, a list of label/value facts and a row
 * of action buttons chosen by the download's status. Every action goes out through a callback; the
 * sheet does not change the download itself. The one piece of local state is a flag that opens a
 * confirmation dialog. Only when that dialog is confirmed does onRemove run, with the dialog's own
 * checkbox value. Fact is the private row helper behind the details list.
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.misalix.fluxdm.engine.DownloadUi
import com.misalix.fluxdm.engine.Kind
import com.misalix.fluxdm.engine.Status
import com.misalix.fluxdm.engine.formatBytes
import com.misalix.fluxdm.ui.theme.Flux

/**
 * Bottom sheet with everything about one download and the actions that fit its
 * status, plus a confirmation dialog before removing it from the list.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun DetailsSheet(
    d: DownloadUi,
    onDismiss: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRestart: () -> Unit,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onCopyLink: () -> Unit,
    onRemove: (deleteFile: Boolean) -> Unit,
) {
    val colors = Flux.colors
    // This flag is read by the dialog below the sheet, so the Remove button only opens the dialog
    // and never removes the download by itself.
    var confirmRemove by remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surface,
    ) {
        // The column scrolls, so a long address or note cannot push the action buttons off screen.
        // navigationBarsPadding adds the system bar inset below the 16 dp bottom padding, which
        // keeps the last row of buttons above the navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp)
                .navigationBarsPadding()
        ) {
            // Head
            Row(verticalAlignment = Alignment.CenterVertically) {
                CategoryTile(d.category)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name and status lines all the width left after the 12 dp
                // spacer and the tile.
                Column(Modifier.weight(1f)) {
                    Text(d.fileName, style = MaterialTheme.typography.titleMedium)
                    // A finished download shows the fixed word "Finished" instead of the text
                    // statusLine builds. Only Failed gets the danger colour; every other status
                    // uses the muted one.
                    val headLine = if (d.status == Status.Done) "Finished" else statusLine(d)
                    Text(
                        headLine,
                        color = if (d.status == Status.Failed) colors.danger else colors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // The percentage, the bar and the segment view only appear while the status is not
            // Done.
            if (d.status != Status.Done) {
                // With a known size the fraction is truncated, not rounded: a progress of 0.437
                // gives 43.7, which becomes "43%". When totalBytes is 0 or below, a dash is shown
                // because there is no total to measure against.
                Text(
                    if (d.totalBytes > 0) "${(d.progress * 100).toInt()}%" else "—",
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(6.dp))
                // Indeterminate while an active download has no progress yet.
                SmoothProgress(
                    progress = d.progress,
                    height = 6.dp,
                    indeterminate = d.isActive && d.progress <= 0f,
                )

                // The per-part bar is drawn only for Kind.File downloads that have two or more
                // segments. With zero or one segment, only the overall bar appears.
                if (d.kind == Kind.File && d.segments.size > 1) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "Parts and how far each has got",
                        color = colors.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(6.dp))
                    SegmentsBar(segments = d.segments)
                }

                Spacer(Modifier.height(14.dp))
            }

            // The same totalBytes > 0 test as the percentage decides between a formatted size and
            // the "unknown" text.
            Fact("Size", if (d.totalBytes > 0) formatBytes(d.totalBytes) else "Unknown until it's done")
            // Connection count is only shown while the download is running.
            if (d.isActive) Fact("Connections", d.connections.toString())
            // Optional facts (quality, saved path, note) are left out entirely when null, and no
            // empty row is drawn for them. The rows that remain keep this fixed order.
            d.qualityLabel?.let { Fact("Quality", it) }
            Fact("Can resume", if (d.resumable) "Yes" else "No (starts over after a pause)")
            d.savedPath?.let { Fact("Saved in", it) }
            // The address may wrap to 3 lines and the note to 4. Every other fact uses Fact's
            // default of 2 lines before it is cut with an ellipsis.
            Fact("Address", d.url, maxLines = 3)
            d.note?.let { Fact("Note", it, maxLines = 4) }

            Spacer(Modifier.height(16.dp))

            // Actions
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Done gets Open and Share. Paused and Failed get a resume button. Every other
                // status falls to the else branch and gets Pause.
                when (d.status) {
                    Status.Done -> {
                        Button(onClick = onOpen) {
                            Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Open")
                        }
                        OutlinedButton(onClick = onShare) {
                            Icon(Icons.Rounded.Share, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Share")
                        }
                    }
                    // Paused and Failed both call onResume; only the icon and the label differ.
                    // Failed also gets a second button that calls onRestart.
                    Status.Paused, Status.Failed -> {
                        Button(onClick = onResume) {
                            Icon(
                                if (d.status == Status.Failed) Icons.Rounded.Refresh else Icons.Rounded.PlayArrow,
                                contentDescription = null,
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(if (d.status == Status.Failed) "Try again" else "Resume")
                        }
                        // A failed download can also be started over from the beginning.
                        if (d.status == Status.Failed) {
                            OutlinedButton(onClick = onRestart) {
                                Icon(Icons.Rounded.RestartAlt, contentDescription = null)
                                Spacer(Modifier.width(6.dp))
                                Text("Start it over")
                            }
                        }
                    }
                    else -> {
                        OutlinedButton(onClick = onPause) {
                            Icon(Icons.Rounded.Pause, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Pause")
                        }
                    }
                }
                // Copy address and Remove sit outside the when, so they are shown for every
                // status.
                OutlinedButton(onClick = onCopyLink) {
                    Icon(Icons.Rounded.ContentCopy, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Copy address")
                }
                // Remove only raises the confirmation flag. onRemove is never called from the
                // sheet itself.
                TextButton(
                    onClick = { confirmRemove = true },
                    colors = ButtonDefaults.textButtonColors(contentColor = colors.danger),
                ) {
                    Icon(Icons.Rounded.DeleteOutline, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Remove")
                }
            }
        }
    }

    // The dialog is placed outside the ModalBottomSheet content, so it appears on top of the
    // still-open sheet.
    if (confirmRemove) {
        // alsoFile is remembered inside this if block, so it is dropped whenever the dialog
        // closes. Each time the dialog opens, the box starts unticked.
        var alsoFile by remember { mutableStateOf(false) }
        // Dismissing or pressing Keep only clears the flag. The confirm button clears the flag
        // first and then calls onRemove with the current checkbox value.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text("Remove from the list?") },
            text = {
                Column {
                    Text(
                        if (d.status == Status.Done)
                            "The file stays in your Downloads folder unless you tick the box."
                        else "What's downloaded so far is deleted."
                    )
                    // The checkbox exists only for finished downloads. For any other status,
                    // alsoFile cannot be ticked, so onRemove always receives false.
                    if (d.status == Status.Done) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = alsoFile, onCheckedChange = { alsoFile = it })
                            Text("Also delete the file")
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { confirmRemove = false; onRemove(alsoFile) },
                    colors = ButtonDefaults.textButtonColors(contentColor = colors.danger),
                ) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text("Keep") }
            },
        )
    }
}

/**
 * The label column is a fixed 96 dp wide, so the values of all facts start at the same x position.
 * Label and value align at the top, so a wrapped value grows downward beside a one-line label.
 */
@Composable
private fun Fact(label: String, value: String, maxLines: Int = 2) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        Text(
            label,
            modifier = Modifier.width(96.dp),
            color = Flux.colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            value,
            style = MaterialTheme.typography.bodySmall,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
