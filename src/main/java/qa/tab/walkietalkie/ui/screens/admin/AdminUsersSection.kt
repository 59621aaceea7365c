/*
 * Gives administrators a searchable account list backed by AdminUsersViewModel, whose users,
 * search and error flows drive the screen. Typing stores the query and reloads at once. The add
 * button, or a non-null editingUser, opens the same editor dialog. That dialog hands its fields to
 * the view model's create or update along with a callback that reports success or a message. Each
 * row owns its menu, ban dialog and delete confirmation, and reports the chosen action through
 * lambdas.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.models.AdminUser
import qa.tab.walkietalkie.ui.theme.WTColor

/** Admin: search, create, edit, ban, unban and delete accounts. */
@Composable
fun AdminUsersSection(vm: AdminUsersViewModel = viewModel()) {
    // These flows are collected as state, so the list, field text and error follow the view model
    // on every change.
    val users by vm.users.collectAsState()
    val search by vm.search.collectAsState()
    val error by vm.errorMessage.collectAsState()
    // Kept as a MutableState holder rather than a delegated var so the holder itself can be passed
    // to LazyUserItemContent.
    val editingUser = remember { mutableStateOf<AdminUser?>(null) }
    var creating by remember { mutableStateOf(false) }
    // The first load runs once when the section enters composition; later loads come from search
    // edits.
    LaunchedEffect(Unit) { vm.load() }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Every keystroke sets the query and starts a load, with no debounce here. How
            // overlapping loads are ordered is up to the view model.
            OutlinedTextField(
                value = search,
                onValueChange = { vm.setSearch(it); vm.load() },
                placeholder = { Text(stringResource(R.string.admin_search)) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { creating = true }) {
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.admin_add_user), tint = WTColor.primary)
            }
        }
        // The error line sits above the list and does not hide it, unlike the channels section.
        error?.let { Text(it, color = WTColor.error, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are addressed by index with account ids as keys. The builder returned by
            // LazyUserItemContent is invoked at once with this item scope and the index.
            items(users.size, key = { users[it].id }) { LazyUserItemContent(users, vm, editingUser)(this, it) }
        }
    }

    // Create mode passes null, so the dialog starts empty with role USER and requires a password.
    if (creating) {
        UserEditorDialog(null, onDismiss = { creating = false }) { username, email, password, phone, role, onDone ->
            vm.create(username, email, password, phone, role, onDone)
        }
    }
    // Edit mode turns an empty password field into null, which update takes as no new password.
    // The dialog closes on dismissal or when onDone reports success, which clears editingUser.
    editingUser.value?.let { user ->
        UserEditorDialog(user, onDismiss = { editingUser.value = null }) { username, email, password, phone, role, onDone ->
            vm.update(user.id, username, email, phone, role, password.ifEmpty { null }, onDone)
        }
    }
}

/** One account: name, email, role and ban state, with its menu (edit, ban or unban, delete) and their dialogs. */
@Composable
internal fun AdminUserRow(
    user: AdminUser,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onBan: (String?) -> Unit,
    onUnban: () -> Unit,
) {
    // All four holders belong to one row and survive recomposition but not the row leaving the
    // list. They are passed as objects into the menu and ban helpers.
    val showMenu = remember { mutableStateOf(false) }
    val showBanDialog = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }
    val banReason = remember { mutableStateOf("") }
    // A null banned flag counts as not banned.
    val isBanned = user.banned == true
    Row(
        modifier = Modifier.fillMaxWidth().background(WTColor.surfaceAlt, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(user.username, color = WTColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(user.email.orEmpty(), color = WTColor.textSecondary, fontSize = 12.sp)
            // listOfNotNull drops a missing role and, for accounts that are not banned, the banned
            // label. Role ADMIN on a banned account gives "ADMIN · " followed by the banned text.
            // No role on an account that is not banned gives an empty line.
            Text(
                listOfNotNull(user.role, if (isBanned) stringResource(R.string.admin_banned) else null).joinToString(" · "),
                color = if (isBanned) WTColor.error else WTColor.textSecondary,
                fontSize = 11.sp,
            )
            // The stats line appears only when counts were sent with the account.
            user.count?.let {
                Text(stringResource(R.string.admin_user_stats, it.channels, it.messages), color = WTColor.textSecondary, fontSize = 11.sp)
            }
        }
        Box {
            IconButton(onClick = { showMenu.value = true }) { Icon(Icons.Filled.MoreVert, contentDescription = null) }
            DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                // AdminUserRowMenuContent returns a menu builder that is invoked right away with
                // this column scope. It gets the holders for the menu and the two dialogs below.
                AdminUserRowMenuContent(onEdit, user, isBanned, onUnban, showMenu, showBanDialog, showConfirm)(this)
            }
        }
    }
    // The typed reason stays in banReason between openings within this row. The confirm button
    // comes from AdminUserRowBanAction, which gets the callback, the dialog flag and the reason
    // holder.
    if (showBanDialog.value) {
        AlertDialog(
            onDismissRequest = { showBanDialog.value = false },
            title = { Text(stringResource(R.string.admin_ban_user_title, user.username)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.admin_ban_user_warning), fontSize = 13.sp)
                    OutlinedTextField(banReason.value, { banReason.value = it }, label = { Text(stringResource(R.string.admin_ban_reason_label)) })
                }
            },
            confirmButton = { AdminUserRowBanAction(onBan, showBanDialog, banReason)() },
            dismissButton = { TextButton(onClick = { showBanDialog.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // The flag is cleared before onDelete runs, so the dialog closes whether or not the deletion
    // later succeeds.
    if (showConfirm.value) {
        AlertDialog(
            onDismissRequest = { showConfirm.value = false },
            title = { Text(stringResource(R.string.admin_delete_user)) },
            text = { Text(stringResource(R.string.admin_delete_user_confirm, user.username)) },
            confirmButton = {
                TextButton(onClick = { showConfirm.value = false; onDelete() }) { Text(stringResource(R.string.admin_delete), color = WTColor.error) }
            },
            dismissButton = { TextButton(onClick = { showConfirm.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** Create (no [user]) or edit an account; on edit the password is optional and changes it only when given. */
@Composable
private fun UserEditorDialog(
    user: AdminUser?,
    onDismiss: () -> Unit,
    onSave: (username: String, email: String, password: String, phone: String?, role: String, onDone: (Boolean, String?) -> Unit) -> Unit,
) {
    // remember has no keys, so the fields copy user only on first composition. The caller removes
    // the dialog when it closes, so each opening starts from the current account.
    var username by remember { mutableStateOf(user?.username.orEmpty()) }
    var email by remember { mutableStateOf(user?.email.orEmpty()) }
    // The password is never filled from the account, so on edit it starts empty and means no
    // change.
    var password by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf(user?.phone.orEmpty()) }
    // New accounts and accounts without a role start as USER.
    var role by remember { mutableStateOf(user?.role ?: "USER") }
    var error by remember { mutableStateOf<String?>(null) }
    // Resolved here because stringResource is composable and cannot be called inside the onClick
    // lambda below.
    val fillAll = stringResource(R.string.admin_fill_all_fields)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (user == null) R.string.admin_new_user else R.string.admin_edit_user)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(username, { username = it }, label = { Text(stringResource(R.string.register_username)) }, singleLine = true)
                OutlinedTextField(email, { email = it }, label = { Text(stringResource(R.string.register_email)) }, singleLine = true)
                OutlinedTextField(
                    password,
                    { password = it },
                    label = { Text(stringResource(if (user == null) R.string.admin_user_password else R.string.admin_new_password_optional)) },
                    placeholder = { Text(stringResource(R.string.admin_user_password_placeholder)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                OutlinedTextField(phone, { phone = it }, label = { Text(stringResource(R.string.admin_user_phone_optional)) }, singleLine = true)
                Text(stringResource(R.string.admin_user_role), color = WTColor.textSecondary, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The stored values are the fixed keys passed on to onSave; only the chip
                    // labels are localised.
                    listOf("USER" to R.string.role_user, "MODERATOR" to R.string.role_moderator, "ADMIN" to R.string.role_admin).forEach { (key, label) ->
                        FilterChip(selected = role == key, onClick = { role = key }, label = { Text(stringResource(label)) })
                    }
                }
                // Shows either the local missing-fields message or the message returned through
                // onDone.
                error?.let { Text(it, color = WTColor.error, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (username.isBlank() || email.isBlank() || (user == null && password.isBlank())) {
                    // Reached when username or email is blank, or when creating with a blank
                    // password; blank includes whitespace only.
                    error = fillAll
                } else {
                    // Username, email and phone are trimmed, but the password is passed as typed.
                    // A phone of only spaces trims to empty and is sent as null.
                    onSave(username.trim(), email.trim(), password, phone.trim().ifEmpty { null }, role) { ok, message ->
                        if (ok) onDismiss() else error = message
                    }
                }
            }) { Text(stringResource(if (user == null) R.string.admin_create else R.string.admin_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
