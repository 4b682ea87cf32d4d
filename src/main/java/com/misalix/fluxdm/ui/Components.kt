/*
 * Shared Compose building blocks for the download screens: two Canvas-drawn progress bars, a
 * mapping from category names to icons with a tile that shows one, card-style section containers,
 * and small icon wrappers. Colours come from the Flux.colors theme object at composition time, so
 * every piece follows the active theme. categoryIcon feeds CategoryTile, and the FluxIcons aliases
 * feed GlobeIcon. Both progress bars take positions as fractions of their full width, from 0 to 1.
 */
package com.misalix.fluxdm.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FolderZip
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.misalix.fluxdm.engine.SegmentUi
import com.misalix.fluxdm.ui.theme.Flux
import com.misalix.fluxdm.ui.theme.FluxColors

// Progress bar with animated fill, or a sweeping segment when indeterminate.
@Composable
fun SmoothProgress(
    progress: Float,
    modifier: Modifier = Modifier,
    color: Color = Flux.colors.accent,
    height: Dp = 4.dp,
    indeterminate: Boolean = false,
) {
    // The target is clamped first, so 1.4 animates to 1 and -0.2 to 0. Each new value glides from
    // the current one over 260 ms at constant speed, not jumping.
    val animated by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(260, easing = LinearEasing),
        label = "progress",
    )
    val track = Flux.colors.track
    // The sweep animation only runs while indeterminate.
    val sweep = if (indeterminate) {
        // The transition exists only while indeterminate is true, so a determinate bar runs no
        // endless animation. The sweep value rises from 0 to 1 every 1400 ms and then snaps back
        // to 0.
        val transition = rememberInfiniteTransition(label = "sweep")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
            label = "sweep",
        ).value
    } else {
        0f
    }
    // Clipping to a shape whose corner radius is half the height gives pill ends, and it also
    // trims the sweeping segment where it runs past either edge.
    Canvas(modifier = modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(height / 2))) {
        drawRect(track)
        if (indeterminate) {
            val w = size.width
            val seg = w * 0.3f
            // Mapping over w + seg lets the segment start fully hidden past the left edge and end
            // fully past the right. With w = 100, seg is 30: sweep 0 gives x = -30, sweep 0.5
            // gives 35, and sweep 1 gives 100.
            val x = (sweep * (w + seg)) - seg
            drawRect(color, topLeft = Offset(x, 0f), size = Size(seg, size.height))
        } else {
            // The fill width is the animated fraction of the track, so at 0 nothing shows over the
            // track colour.
            drawRoundRect(
                color = color,
                size = Size(size.width * animated, size.height),
                cornerRadius = CornerRadius(size.height / 2),
            )
        }
    }
}

// Multi-segment bar showing per-segment completion.
@Composable
fun SegmentsBar(segments: List<SegmentUi>, modifier: Modifier = Modifier) {
    val track = Flux.colors.track
    val done = Flux.colors.segmentDone
    val divider = Flux.colors.accent
    // Segments are painted in list order over one track, so a later segment draws on top of an
    // earlier one where they overlap.
    Canvas(modifier = modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(4.dp))) {
        drawRect(track)
        segments.forEach { s ->
            val x1 = size.width * s.from
            val x2 = size.width * s.to
            if (x2 > x1) drawRect(done, topLeft = Offset(x1, 0f), size = Size(x2 - x1, size.height))
            // divider marks
            drawRect(divider, topLeft = Offset(x1, 0f), size = Size(2.dp.toPx(), size.height))
        }
    }
}

/**
 * Matching is exact and case-sensitive, so any other string, including a lower-case one, falls
 * back to the generic file icon.
 */
fun categoryIcon(category: String): ImageVector = when (category) {
    "Images" -> Icons.Rounded.Image
    "Documents" -> Icons.Rounded.Description
    "Programs" -> Icons.Rounded.Android
    "Music" -> Icons.Rounded.MusicNote
    "Video" -> Icons.Rounded.Movie
    "Compressed" -> Icons.Rounded.FolderZip
    else -> Icons.Rounded.InsertDriveFile
}

// Rounded tile showing the category icon.
@Composable
fun CategoryTile(category: String, tint: Color = Flux.colors.accent, background: Color = Flux.colors.accentSoft) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // The category string doubles as the accessibility label, so screen readers announce the
        // raw category name.
        Icon(categoryIcon(category), contentDescription = category, modifier = Modifier.size(22.dp), tint = tint)
    }
}

// Optional title above a bordered card holding the content.
@Composable
fun Section(title: String?, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The outer column adds the screen margins. The title is left out entirely when null, and no
    // empty space is kept for it.
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        if (title != null) {
            Text(
                title,
                color = Flux.colors.muted,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            )
        }
        // Clip, background and border share the same 14 dp shape, so the fill and the outline
        // follow the same rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Flux.colors.surface)
                .border(1.dp, Flux.colors.border, RoundedCornerShape(14.dp))
                .padding(vertical = 4.dp),
        ) { content() }
    }
}

// Small grey heading above a group of rows.
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = Flux.colors.muted, style = MaterialTheme.typography.titleSmall)
}

/**
 * Short aliases for the icons used by navigation and browser controls.
 */
object FluxIcons {
    val Back = Icons.AutoMirrored.Rounded.ArrowBack
    val Reload = Icons.Rounded.Refresh
    val Globe = Icons.Rounded.Language
}

// An icon drawn [size] large in the text colour, centred in [modifier].
@Composable
fun FIcon(icon: ImageVector, contentDescription: String? = null, modifier: Modifier = Modifier, size: Dp = 24.dp) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription, Modifier.size(size), tint = Flux.colors.text)
    }
}

/**
 * Icons without an explicit tint take Material's current content colour, while the wrappers that
 * take FluxColors set their tint from that parameter.
 */
@Composable
fun GlobeIcon() = Icon(FluxIcons.Globe, contentDescription = "Browser")

@Composable
fun GearIcon() = Icon(Icons.Rounded.Settings, contentDescription = "Settings")

/**
 * A null description marks the icon as decorative, so screen readers skip it.
 */
@Composable
fun AddIcon() = Icon(Icons.Rounded.Add, contentDescription = null)

@Composable
fun DetailsIcon(c: FluxColors) = Icon(Icons.Rounded.MoreVert, contentDescription = "Details", tint = c.muted)

@Composable
fun RetryIcon(c: FluxColors) = Icon(Icons.Rounded.Refresh, contentDescription = "Try again", tint = c.danger)

@Composable
fun PauseIcon() = Icon(Icons.Rounded.Pause, contentDescription = "Pause")

@Composable
fun ResumeIcon(c: FluxColors) = Icon(Icons.Rounded.PlayArrow, contentDescription = "Resume", tint = c.accent)
