/*
 * Builds one lazy-list row. It reads the user at the given index, wraps the edit, delete, ban and
 * unban actions for that user in remembered callback objects, and hands them to AdminUserRow.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import qa.tab.walkietalkie.data.models.AdminUser

internal class LazyUserItemContent(
    private val items: List<AdminUser>,
    private val vm: AdminUsersViewModel,
    private val editingUser: MutableState<AdminUser?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because an out-of-range index throws.
        val user = items[index]
        // Remembered per user, and per vm for the other three actions, so the callbacks stay the
        // same object across recompositions until the row's user changes.
        val onEdit = remember(user) { EditUserAction(user = user, editingUser = editingUser) }
        val onDelete = remember(vm, user) { DeleteUserAction(vm = vm, user = user) }
        val onBan = remember(vm, user) { BanUserAction(vm = vm, user = user) }
        val onUnban = remember(vm, user) { UnbanUserAction(vm = vm, user = user) }
        AdminUserRow(
            user,
            onEdit,
            onDelete,
            onBan,
            onUnban
        )
    }
}
