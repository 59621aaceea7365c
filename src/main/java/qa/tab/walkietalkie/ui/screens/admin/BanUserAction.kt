/*
 * Adapts the view model's ban call to a reason-taking callback bound to one user.
 */
package qa.tab.walkietalkie.ui.screens.admin

import qa.tab.walkietalkie.data.models.AdminUser

internal class BanUserAction(
    private val vm: AdminUsersViewModel,
    private val user: AdminUser,
) : (String?) -> Unit {
    override fun invoke(reason: String?) {
        vm.ban(user, reason)
    }
}
