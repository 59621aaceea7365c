/*
 * Fills the screen with a Material Surface in the theme background colour, set as both a modifier
 * background and the surface colour, and hosts AppContent inside it.
 */
package qa.tab.walkietalkie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import qa.tab.walkietalkie.ui.theme.WTColor

@Composable
internal fun AppSurface(activity: MainActivity) {
    Surface(
        modifier       = Modifier.fillMaxSize().background(WTColor.background),
        color          = WTColor.background,
    ) {
        AppContent(activity)
    }
}
