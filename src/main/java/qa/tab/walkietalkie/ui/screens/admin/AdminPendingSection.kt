/*
 * Shows the pending users for an admin and lets the admin approve or reject each one, using the
 * state flows of AdminPendingViewModel. AdminPendingSection collects the view model's users,
 * loading flag, error, busy ids and channels. It calls load on first composition and again from
 * the refresh pill, then draws one card per user. Two nullable AdminUser states control the
 * dialogs: a non-null value shows the reject confirmation or ApproveUserDialog, and setting it
 * back to null hides it. Confirming a dialog calls vm.reject or vm.approve with the chosen channel
 * ids.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.models.AdminUser
import qa.tab.walkietalkie.data.models.Channel
import qa.tab.walkietalkie.ui.theme.WTColor

@Composable
fun AdminPendingSection(
    vm: AdminPendingViewModel = viewModel()
) {
    // Each collectAsState recomposes the section whenever the matching view-model flow emits, so
    // everything below is redrawn from these values alone.
    val users by vm.users.collectAsState()
    val loading by vm.isLoading.collectAsState()
    val error by vm.error.collectAsState()
    val busyIds by vm.busyIds.collectAsState()
    val channels by vm.channels.collectAsState()
    // The MutableState holders are kept as named values, not only as delegated vars, because the
    // holders themselves are passed to RejectUserAction and ApproveUserAction. The `by` vars read
    // and write the same state, so a change from either side shows or hides the dialog.
    val rejectConfirmState = remember { mutableStateOf<AdminUser?>(null) }
    var rejectConfirm by rejectConfirmState
    val approveUserState = remember { mutableStateOf<AdminUser?>(null) }
    var approveUser by approveUserState

    // The Unit key makes load run once when the section enters composition; it is not re-run on
    // recomposition, so later reloads come only from the refresh pill.
    LaunchedEffect(Unit) { vm.load() }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The empty message needs both an empty list and loading finished. While the first
            // load is still running with no users yet, the header reads the pending count with 0
            // instead.
            Text(
                text = if (users.isEmpty() && !loading) stringResource(R.string.admin_no_pending)
                       else stringResource(R.string.admin_pending_count, users.size),
                color = WTColor.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Start,
                modifier = Modifier.weight(1f)
            )
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(WTColor.surfaceAlt)
                    .clickable { vm.load() }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    text = stringResource(R.string.admin_refresh),
                    color = WTColor.primary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // A non-null error is shown above the list without hiding it, so stale users stay visible
        // next to the message.
        error?.let {
            Text(
                text = it,
                color = WTColor.error,
                fontSize = 12.sp,
                textAlign = TextAlign.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }

        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying items by user id lets Compose keep each card, and the remember(u) lambdas
            // inside it, matched to the same user when the list changes order or shrinks after an
            // approve or reject.
            items(users, key = { it.id }) { u ->
                val busy = u.id in busyIds
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(WTColor.surface)
                        .padding(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            painter = painterResource(R.drawable.ic_user),
                            contentDescription = u.username,
                            tint = WTColor.primary,
                            modifier = Modifier.size(28.dp)
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = u.username,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Email and phone lines are only added when present, so a user with
                            // neither shows just the username.
                            u.email?.let {
                                Text(it, color = WTColor.textSecondary, fontSize = 11.sp)
                            }
                            u.phone?.let {
                                Text(it, color = WTColor.textSecondary, fontSize = 11.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(WTColor.success.copy(alpha = 0.18f))
                                .clickable(enabled = !busy, onClick = remember(u) { ApproveUserAction(vm, u, approveUserState) })
                                .padding(horizontal = 14.dp, vertical = 6.dp)
                        ) {
                            Text(
                                text = stringResource(R.string.admin_approve_no_channels),
                                color = WTColor.success,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(WTColor.error.copy(alpha = 0.18f))
                                .clickable(enabled = !busy, onClick = remember(u) { RejectUserAction(u, rejectConfirmState) })
                                .padding(horizontal = 14.dp, vertical = 6.dp)
                        ) {
                            Text(
                                text = stringResource(R.string.admin_reject),
                                color = WTColor.error,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        if (busy) {
                            Spacer(Modifier.width(8.dp))
                            CircularProgressIndicator(
                                color = WTColor.primary,
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                }
            }
        }
    }

    // Confirming calls vm.reject before clearing the state, so the dialog closes at once while the
    // request runs. Dismissing or cancelling only clears the state, and nothing is sent.
    rejectConfirm?.let { u ->
        AlertDialog(
            onDismissRequest = { rejectConfirm = null },
            title = { Text(stringResource(R.string.admin_reject)) },
            text = { Text(stringResource(R.string.admin_reject_confirm, u.username)) },
            confirmButton = {
                TextButton(onClick = {
                    vm.reject(u.id)
                    rejectConfirm = null
                }) { Text(stringResource(R.string.admin_reject)) }
            },
            dismissButton = {
                TextButton(onClick = { rejectConfirm = null }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }

    // When approveUser is cleared, ApproveUserDialog leaves composition and its remembered
    // selection is thrown away, so the next opening starts with no channels ticked.
    approveUser?.let { u ->
        ApproveUserDialog(
            user = u,
            channels = channels,
            onApprove = { selected ->
                vm.approve(u.id, selected.toList())
                approveUser = null
            },
            onDismiss = { approveUser = null }
        )
    }
}

/**
 * Multi-select dialog used when approving a pending user. The admin
 * chooses zero or more channels to assign at approval time.
 */
@Composable
private fun ApproveUserDialog(
    user: AdminUser,
    channels: List<Channel>,
    onApprove: (Set<Int>) -> Unit,
    onDismiss: () -> Unit
) {
    // The remember has no key, so if approveUser changed straight from one user to another without
    // passing through null, the earlier ticks would carry over to the new user.
    val selectedState = remember { mutableStateOf<Set<Int>>(emptySet()) }
    var selected by selectedState
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.admin_approve_user, user.username),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = stringResource(R.string.admin_pick_channels),
                    color = WTColor.textSecondary,
                    fontSize = 11.sp
                )
            }
        },
        text = {
            if (channels.isEmpty()) {
                Text(
                    text = stringResource(R.string.admin_no_channels_available),
                    fontSize = 12.sp
                )
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.heightIn(max = 320.dp)
                ) {
                    items(channels, key = { it.id }) { c ->
                        val checked = c.id in selected
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (checked) WTColor.surfaceAlt else WTColor.surface)
                                .clickable { selected = if (checked) selected - c.id else selected + c.id }
                                .padding(vertical = 6.dp, horizontal = 8.dp)
                        ) {
                            Checkbox(
                                checked = checked,
                                onCheckedChange = { v ->
                                    selected = if (v) selected + c.id else selected - c.id
                                },
                                colors = CheckboxDefaults.colors(
                                    checkedColor = WTColor.primary,
                                    checkmarkColor = WTColor.background
                                )
                            )
                            Spacer(Modifier.width(6.dp))
                            Column {
                                Text(c.name, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                c.description?.let {
                                    Text(it, color = WTColor.textSecondary, fontSize = 10.sp)
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onApprove(selected) }) {
                // The label gets the state holder itself, not the current set, so it is handed the
                // same selection that onApprove receives.
                ApproveButtonLabel(selectedState)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}
