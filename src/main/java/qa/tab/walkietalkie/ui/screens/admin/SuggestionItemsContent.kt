/*
 * Draws the suggestion at a lazy-list index as a card whose edit callback puts that suggestion
 * into the shared editing state.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import qa.tab.walkietalkie.data.models.Suggestion

class SuggestionItemsContent(
    private val items: List<Suggestion>,
    private val editing: MutableState<Suggestion?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Keyed on the suggestion, so the card keeps one callback instance across recompositions
        // until its item changes.
        val onEditAction = remember(s) { AdminSuggestionEditAction(s, editing) }
        AdminSuggestionCard(s, onEditAction)
    }
}
