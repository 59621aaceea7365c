/*
 * Draws the activity log at a lazy-list index as a LogRow; the scope argument goes unused and the
 * index must be in range.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import qa.tab.walkietalkie.data.models.ActivityLog

class LogItemsContent(
    private val items: List<ActivityLog>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val log = items[index]
        LogRow(log)
    }
}
