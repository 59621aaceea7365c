/*
 * Supplies the app's Material 3 theme by choosing a light or dark color scheme built from WTColor
 * values. It sets the layout direction from the language LocaleHelper reports: left-to-right only
 * for "en", and right-to-left for any other value. It then renders content inside MaterialTheme.
 */
package qa.tab.walkietalkie.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import qa.tab.walkietalkie.data.LocaleHelper

/**
 * Roles not listed keep lightColorScheme's defaults; onPrimary is white in both schemes.
 */
private val LightColors = lightColorScheme(
    primary = WTColor.Primary,
    onPrimary = Color.White,
    primaryContainer = WTColor.PrimaryLight,
    background = WTColor.BackgroundLight,
    onBackground = WTColor.TextPrimaryLight,
    surface = WTColor.SurfaceLight,
    onSurface = WTColor.TextPrimaryLight,
    surfaceVariant = WTColor.SurfaceAltLight,
    error = WTColor.Error
)

/**
 * Shares primary, onPrimary and error with the light scheme and differs only in container,
 * background, surface and text colors.
 */
private val DarkColors = darkColorScheme(
    primary = WTColor.Primary,
    onPrimary = Color.White,
    primaryContainer = WTColor.PrimaryDark,
    background = WTColor.BackgroundDark,
    onBackground = WTColor.TextPrimaryDark,
    surface = WTColor.SurfaceDark,
    onSurface = WTColor.TextPrimaryDark,
    surfaceVariant = WTColor.SurfaceAltDark,
    error = WTColor.Error
)

/**
 * darkTheme follows the system setting unless a caller forces a mode.
 */
@Composable
fun WalkieTalkieTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colors = if (darkTheme) DarkColors else LightColors
    val context = LocalContext.current
    val layoutDirection = if (LocaleHelper.getLanguage(context) == "en") LayoutDirection.Ltr else LayoutDirection.Rtl
    // Providing the direction outside MaterialTheme makes all composables in content lay out in
    // that direction.
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        MaterialTheme(
            colorScheme = colors,
            content     = content
        )
    }
}
