/*
 * Picks the approve button's text from the shared channel selection and draws it bold in the
 * primary color. It only reads the state, so the label recomposes whenever the set is replaced.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.theme.WTColor

// Label of the approve button, showing how many channels were picked.
@Composable
internal fun RowScope.ApproveButtonLabel(
    selected: MutableState<Set<Int>>,
) {
    val text =
        if (selected.value.isEmpty()) {
            stringResource(R.string.admin_approve_no_channels)
        } else {
            // Only the count fills the format argument, so a selection of {3, 7} passes 2.
            stringResource(
                R.string.admin_approve_with_channels,
                selected.value.size,
            )
        }
    Text(
        text,
        color = WTColor.primary,
        fontWeight =
            FontWeight.Bold,
    )
}
