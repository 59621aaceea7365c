/*
 * A no-argument callback that opens one suggestion for editing by writing it into the shared
 * editing state.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.runtime.MutableState

import qa.tab.walkietalkie.data.models.Suggestion

internal class AdminSuggestionEditAction(
    private val suggestion: Suggestion,
    private val editing: MutableState<Suggestion?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = suggestion
    }
}
