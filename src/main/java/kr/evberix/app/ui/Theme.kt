/*
 * Sets up the app's light Material 3 look by feeding a palette of named colors into a light color
 * scheme and applying a custom type scale alongside it. Wrapping a composable tree in IeumTheme
 * makes MaterialTheme.colorScheme and MaterialTheme.typography resolve to these values for
 * everything inside it.
 */
package kr.evberix.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Opaque ARGB colors (the 0xFF prefix is full alpha); they are public top-level values, so code
 * can use them directly as well as through the scheme roles.
 */
val Background = Color(0xFFF2F5FA)
val Paper = Color(0xFFFCFDFF)
val Ink = Color(0xFF101729)
val Muted = Color(0xFF5B5F65)
val Line = Color(0xFFDCE3EF)
val Accent = Color(0xFF245BE7)
val AccentInk = Color(0xFF1745C5)
val AccentSoft = Color(0xFFE7ECFF)

/** Raised panels: the paper tone with a trace of the accent's soft tint. */
val panel = lerp(Paper, AccentSoft, 0.35f)

/**
 * The high, default and low surface container roles are all set to Paper, so containers using them
 * share one tone, while the highest container shares surfaceVariant's grey.
 */
@Composable
fun IeumTheme(content: @Composable () -> Unit) {
  // Only the listed text styles are overridden and the remaining Typography slots keep Material 3
  // defaults; only headlineLarge sets a font family explicitly.
  MaterialTheme(
    colorScheme = lightColorScheme(
      primary = Accent,
      onPrimary = Color.White,
      primaryContainer = AccentSoft,
      onPrimaryContainer = AccentInk,
      secondary = Color(0xFF292929),
      onSecondary = Color.White,
      background = Background,
      onBackground = Ink,
      surface = Paper,
      onSurface = Ink,
      surfaceVariant = Color(0xFFDDE0E4),
      onSurfaceVariant = Muted,
      surfaceTint = Accent,
      outline = Color(0xFF8A8E95),
      outlineVariant = Line,
      surfaceContainerHigh = Paper,
      surfaceContainer = Paper,
      surfaceContainerLow = Paper,
      surfaceContainerHighest = Color(0xFFDDE0E4),
    ),
    typography = Typography(
      headlineLarge = TextStyle(fontSize = 29.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif, letterSpacing = (-1).sp, lineHeight = 39.sp),
      headlineMedium = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.7).sp, lineHeight = 33.sp),
      titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 29.sp),
      titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp),
      bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 25.sp),
      bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 23.sp),
      bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 19.sp),
      labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
      labelSmall = TextStyle(fontSize = 11.sp, lineHeight = 17.sp),
    ),
    content = content,
  )
}
