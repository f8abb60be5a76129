package co.welriro.browser.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Single Material3 scheme, resolved from [WeeBe]. */
private val scheme = lightColorScheme(
    primary = WeeBe.accent,
    onPrimary = WeeBe.onAccent,
    primaryContainer = WeeBe.raised,
    onPrimaryContainer = WeeBe.text,
    secondary = WeeBe.accent,
    onSecondary = WeeBe.onAccent,
    secondaryContainer = WeeBe.raised,
    onSecondaryContainer = WeeBe.text,
    background = WeeBe.bg,
    onBackground = WeeBe.text,
    surface = WeeBe.bg,
    onSurface = WeeBe.text,
    surfaceVariant = WeeBe.raised,
    onSurfaceVariant = WeeBe.muted,
    error = WeeBe.urgent,
    outline = WeeBe.line,
    outlineVariant = WeeBe.line,
    // Container roles the Compose defaults leave unset. They fall back to
    // M3 baseline tonal hues, which tint popups and surface overlays with
    // Material's stock palette. Pin them to the same palette so nothing
    // leaks through.
    surfaceContainer = WeeBe.raised,
    surfaceContainerHigh = WeeBe.raised,
    surfaceContainerHighest = WeeBe.raised,
    surfaceContainerLow = WeeBe.raised,
    surfaceContainerLowest = WeeBe.bg,
)

@Composable
fun WelriroTheme(content: @Composable () -> Unit) {
    // Everything inside reads colors from this one scheme.
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Render a Font Awesome glyph on a single line. Default color = current text. */
@Composable
fun FaIcon(
    glyph: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
    color: Color = WeeBe.text,
    family: FontFamily = Fa.solid,
) {
    // No wrapping and one line keep a glyph from splitting or dropping to a second line when its
    // box is narrow.
    Text(
        text = glyph,
        fontFamily = family,
        fontSize = fontSize,
        color = color,
        modifier = modifier,
        softWrap = false,
        maxLines = 1,
    )
}

/** Tinted circular profile avatar with the profile's initial. */
@Composable
fun ProfileDot(
    color: Color,
    initial: String,
    size: Dp = 28.dp,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before background so the fill is drawn inside the circle rather than as a
    // square.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        // Only the first character is shown, uppercased, so an empty initial leaves the dot blank.
        // Text scales with the dot: the 28dp default gives 28 × 0.45 = 12.6sp.
        Text(
            text = initial.take(1).uppercase(),
            color = WeeBe.onAccent,
            fontSize = (size.value * 0.45f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Parse a color string (#4A6FA5 when null); falls back to the accent color if it can't be parsed. */
fun parseColor(hex: String?): Color = try {
    // A null string uses the fixed default color. A malformed string makes parseColor throw, which
    // the catch below handles.
    Color(android.graphics.Color.parseColor(hex ?: "#4A6FA5"))
} catch (e: Exception) {
    // Any parse failure returns the accent color instead of propagating.
    WeeBe.accent
}
