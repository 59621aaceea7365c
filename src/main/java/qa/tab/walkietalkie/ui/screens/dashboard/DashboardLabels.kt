/*
 * Supplies a reusable composable label for row-scoped content that shows the retry string in the
 * theme's primary color at 12sp.
 */
package qa.tab.walkietalkie.ui.screens.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.theme.WTColor

internal object DashboardLabels {
  /**
   * The RowScope receiver lets this lambda be passed directly wherever row-scoped content is
   * expected.
   */
  val retry: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.state_retry), color = WTColor.primary, fontSize = 12.sp) }
}
