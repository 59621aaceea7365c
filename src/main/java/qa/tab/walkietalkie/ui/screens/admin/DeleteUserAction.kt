/*
 * Adapts the view model's delete call to a no-argument callback bound to one user.
 */
package qa.tab.walkietalkie.ui.screens.admin

import qa.tab.walkietalkie.data.models.AdminUser

internal class DeleteUserAction(
    private val vm: AdminUsersViewModel,
    private val user: AdminUser,
) : () -> Unit {
    override fun invoke() {
        vm.delete(user)
    }
}
