/*
 * Draws the user permission row at a lazy-list index as a UserPermissionCard; the scope argument
 * goes unused and the index must be in range.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import qa.tab.walkietalkie.data.api.ApiClient

class PermissionItemsContent(
    private val items: List<ApiClient.UserPermissionRow>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        UserPermissionCard(row)
    }
}
