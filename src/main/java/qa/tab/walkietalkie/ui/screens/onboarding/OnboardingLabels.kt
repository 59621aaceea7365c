/*
 * Supplies composable content for onboarding controls: skip is a RowScope lambda shaped for a
 * button's content slot, drawing the localized skip string in the theme's secondary text color
 * with semibold weight.
 */
package qa.tab.walkietalkie.ui.screens.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.theme.WTColor

object OnboardingLabels {
  // Content of the onboarding "skip" text button.
  internal val skip: @Composable RowScope.() -> Unit = {
    Text(
      stringResource(R.string.onboarding_skip),
      color = WTColor.textSecondary,
      fontWeight = FontWeight.SemiBold
    )
  }
}
