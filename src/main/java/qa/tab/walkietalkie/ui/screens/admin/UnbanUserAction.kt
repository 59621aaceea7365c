/*
 * Adapts the view model's unban call to a no-argument callback bound to one user.
 */
package qa.tab.walkietalkie.ui.screens.admin

import qa.tab.walkietalkie.data.models.AdminUser

internal class UnbanUserAction(
    private val vm: AdminUsersViewModel,
    private val user: AdminUser,
) : () -> Unit {
    override fun invoke() {
        vm.unban(user)
    }
}
