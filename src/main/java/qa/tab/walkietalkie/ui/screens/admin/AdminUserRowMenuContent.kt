/*
 * Builds the dropdown entries of one user row. Each entry first sets showMenu to false, which
 * closes the menu. Edit and Unban then call their callbacks directly. Ban and Delete only set
 * showBanDialog or showConfirm to true, so the caller's dialogs take the next step. isBanned
 * decides whether the row offers Unban or Ban, and a user whose role is exactly "ADMIN" gets
 * neither.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import qa.tab.walkietalkie.data.models.AdminUser

internal class AdminUserRowMenuContent(private val onEdit: () -> Unit, private val user: AdminUser, private val isBanned: Boolean, private val onUnban: () -> Unit, private val showMenu: MutableState<Boolean>, private val showBanDialog: MutableState<Boolean>, private val showConfirm: MutableState<Boolean>) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Keyed on onEdit, so the click lambda is rebuilt only when a different edit callback
        // arrives.
        DropdownMenuItem(text = { Text("Edit") }, onClick = remember(onEdit) {
            {
                showMenu.value = false
                onEdit()
            }
        }, leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) })
        // Admins get neither a ban nor an unban entry
        if (user.role != "ADMIN") {
            // Exactly one of the two entries is shown. A banned user can only be unbanned, and an
            // unbanned user can only be banned.
            if (isBanned) {
                DropdownMenuItem(text = { Text("Unban") }, onClick = remember(onUnban) {
                    {
                        showMenu.value = false
                        onUnban()
                    }
                }, leadingIcon = { Icon(Icons.Default.CheckCircle, contentDescription = null) })
            } else {
                // No ban happens here. The actual ban runs later, from the dialog's confirm
                // button, using the reason entered there.
                DropdownMenuItem(text = { Text("Ban") }, onClick = remember {
                    {
                        showMenu.value = false
                        showBanDialog.value = true
                    }
                }, leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) })
            }
        }
        // Deleting is never done directly from the menu. Setting showConfirm asks for a
        // confirmation first.
        DropdownMenuItem(text = { Text("Delete") }, onClick = remember {
            {
                showMenu.value = false
                showConfirm.value = true
            }
        }, leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) })
    }
}
