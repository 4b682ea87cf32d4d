package com.misalix.fluxdm.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The app's own palette; screens read it through [Flux.colors]. */
@Immutable
data class FluxColors(
    val bg: Color,
    val surface: Color,
    val border: Color,
    val text: Color,
    val muted: Color,
    val faint: Color,
    val accent: Color,
    val accentSoft: Color,
    val success: Color,
    val successSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
    val warning: Color,
    val track: Color,
    val segmentDone: Color,
)

private val Light = FluxColors(
    bg = Color(0xFFF7F8FC), surface = Color(0xFFFFFFFF), border = Color(0xFFE2E5EE),
    text = Color(0xFF15171C), muted = Color(0xFF5F6573), faint = Color(0xFFA3A8B4),
    accent = Color(0xFF3D5AFE), accentSoft = Color(0xFFE4E9FF),
    success = Color(0xFF1E8E3E), successSoft = Color(0xFFE3F4E8),
    danger = Color(0xFFD93025), dangerSoft = Color(0xFFFCE8E6), warning = Color(0xFFB06000),
    track = Color(0xFFE6E8EF), segmentDone = Color(0xFF8FA1FF),
)

private val Dark = FluxColors(
    bg = Color(0xFF101216), surface = Color(0xFF191C22), border = Color(0xFF2B2F38),
    text = Color(0xFFECEEF2), muted = Color(0xFF9AA0AC), faint = Color(0xFF5C626E),
    accent = Color(0xFF8C9EFF), accentSoft = Color(0xFF242C52),
    success = Color(0xFF6DD58C), successSoft = Color(0xFF1B3324),
    danger = Color(0xFFFF8A80), dangerSoft = Color(0xFF3D1F1D), warning = Color(0xFFFFB74D),
    track = Color(0xFF2B2F38), segmentDone = Color(0xFF4A5BB8),
)

private val LocalFluxColors = staticCompositionLocalOf { Light }

object Flux {
    val colors: FluxColors
        @Composable get() = LocalFluxColors.current
}

/** [theme] is the setting: "system", "light" or "dark". */
@Composable
fun FluxTheme(theme: String, content: @Composable () -> Unit) {
    val dark = when (theme) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    val c = if (dark) Dark else Light
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = c.accent, onPrimary = if (dark) Color.Black else Color.White,
        primaryContainer = c.accentSoft, secondaryContainer = c.accentSoft,
        background = c.bg, onBackground = c.text, surface = c.surface, onSurface = c.text,
        surfaceContainerLow = c.surface, onSurfaceVariant = c.muted, outline = c.border, error = c.danger,
    )
    CompositionLocalProvider(LocalFluxColors provides c) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
