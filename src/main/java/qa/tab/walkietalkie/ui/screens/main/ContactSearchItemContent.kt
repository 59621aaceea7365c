/*
 * Shows the user at a lazy-list index as a SearchContactRow; an index outside items makes the list
 * lookup throw.
 */
package qa.tab.walkietalkie.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import qa.tab.walkietalkie.data.models.User

class ContactSearchItemContent(
    private val items: List<User>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        SearchContactRow(user)
    }
}
