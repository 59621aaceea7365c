/*
 * Edit callback for one user. It edits nothing itself and only puts that user into the shared
 * editingUser state.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.runtime.MutableState
import qa.tab.walkietalkie.data.models.AdminUser

internal class EditUserAction(
    private val user: AdminUser,
    private val editingUser: MutableState<AdminUser?>,
) : () -> Unit {
    override fun invoke() {
        editingUser.value = user
    }
}
