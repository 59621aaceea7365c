/*
 * Wraps a text field's inner content and puts a 13sp secondary-colored hint ahead of it, based on
 * the shared search state.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.theme.WTColor

internal class ChannelDetailSearchHint(
    private val search: MutableState<String>
) {
    @Composable
    operator fun invoke(inner: @Composable (() -> Unit)) {
        // Placeholder shown only while the search field is empty
        if (readAddMemberSearch(search).isEmpty()) {
            Text(stringResource(R.string.channel_search_users), color = WTColor.textSecondary, fontSize = 13.sp)
        }
        // Emitted in both cases, so the field itself stays present once text is entered.
        inner()
    }
}
