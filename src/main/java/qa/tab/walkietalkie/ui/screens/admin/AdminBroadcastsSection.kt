/*
 * Renders an admin screen in Jetpack Compose that drafts a broadcast, checks that a target was
 * chosen, sends it, and lists earlier broadcasts with a delete action on each. All screen state
 * sits in remembered MutableState holders inside AdminBroadcastsSection. The UI reads them through
 * delegated properties, while the holders themselves go to helper functions (reloadBroadcasts,
 * sendBroadcast, deleteBroadcast, the channel menu), which can then read and set the same state
 * the UI observes. A one-time LaunchedEffect loads history and the picker sources. The Send button
 * runs local checks and then launches sendBroadcast in the composition's coroutine scope.
 * BroadcastRow and TargetChip hold no state and are driven only by their parameters and callbacks.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.AdminUser
import qa.tab.walkietalkie.data.models.Channel
import qa.tab.walkietalkie.ui.theme.WTColor
import kotlinx.coroutines.launch

/**
 * Admin page for broadcasts. The admin drafts a title + body and picks a
 * target (all members, a single channel, or a hand-picked list of users).
 * Below the compose panel the page lists past broadcasts with their status
 * and success / failure counts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminBroadcastsSection() {
    // The scope from rememberCoroutineScope is tied to this composable's place in the composition,
    // so coroutines launched for sending or deleting are cancelled when the screen leaves the
    // composition.
    val apiClient = WalkieTalkieApp.instance.apiClient
    val scope = rememberCoroutineScope()

    // Several values are kept both as a holder and as a delegated property: the holder is what
    // gets handed to the helper functions, the delegate is what the UI reads. Where the delegate
    // is a val (items, isLoading, selectedChannelId, submitting), this composable never writes the
    // value itself, and only code receiving the holder changes it.
    val itemsState = remember { mutableStateOf<List<ApiClient.Broadcast>>(emptyList()) }
    val items by itemsState
    val isLoadingState = remember { mutableStateOf(false) }
    val isLoading by isLoadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    val composeTitleState = remember { mutableStateOf("") }
    var composeTitle by composeTitleState
    val composeBodyState = remember { mutableStateOf("") }
    var composeBody by composeBodyState
    // The target is one of three string literals, "all", "channel" or "users", matched by exact
    // comparison in the chips, the pickers and the send checks. A different spelling anywhere
    // would match none of those branches.
    val targetState = remember { mutableStateOf("all") }
    var target by targetState
    // Null means no channel has been picked, which is what the send check tests for the "channel"
    // target.
    val selectedChannelIdState = remember { mutableStateOf<Int?>(null) }
    val selectedChannelId by selectedChannelIdState
    // A snapshot state list, so each add, remove or clear recomposes the checkboxes and the
    // selected count. Switching the target away from "users" does not empty it, so earlier picks
    // return when the admin switches back.
    val selectedUserIds = remember { mutableStateListOf<Int>() }
    val channelsState = remember { mutableStateOf<List<Channel>>(emptyList()) }
    var channels by channelsState
    // The users list and the picker flag are plain delegates because no helper receives them, and
    // only this composable sets them.
    var users by remember { mutableStateOf<List<AdminUser>>(emptyList()) }
    val channelMenuOpenState = remember { mutableStateOf(false) }
    var channelMenuOpen by channelMenuOpenState
    var userPickerOpen by remember { mutableStateOf(false) }
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val sendResultMsgState = remember { mutableStateOf<String?>(null) }
    var sendResultMsg by sendResultMsgState

    // stringResource is a composable call and cannot run inside onClick or a coroutine, so the
    // validation and summary texts are resolved here during composition and captured by the send
    // handler.
    val needTitleBody = stringResource(R.string.broadcast_need_title_body)
    val pickChannelMsg = stringResource(R.string.broadcast_pick_channel)
    val pickUserMsg = stringResource(R.string.broadcast_pick_user)
    val resultSummaryFormat = stringResource(R.string.broadcast_result_summary_format)

    // Keyed on Unit, so the effect runs once each time the screen enters composition. The steps
    // run one after another. Each picker fetch has its own try, so a failing channel request does
    // not stop the user request, and any failure leaves that list empty.
    LaunchedEffect(Unit) {
        reloadBroadcasts(apiClient, isLoadingState, itemsState, errorState)
        // Pre-fetch the picker sources.
        try {
            // Only the joined channels are offered, and those of type "DIRECT" are dropped, so the
            // dropdown never lists them.
            val joined = apiClient.listChannels().joined
            channels = joined.filter { it.type != "DIRECT" }
        } catch (_: Exception) {}
        try {
            users = apiClient.adminListUsers()
        } catch (_: Exception) {}
    }

    // The sheet exists only while the flag is true. Dismissing it just clears the flag, and the
    // selection made inside stays in selectedUserIds.
    if (userPickerOpen) {
        ModalBottomSheet(
            onDismissRequest = { userPickerOpen = false },
        ) {
            // Remembered inside the sheet content, so the search text starts empty each time the
            // sheet is reopened.
            var userSearch by remember { mutableStateOf("") }
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text(
                    stringResource(R.string.broadcasts_picker_title),
                    color = WTColor.textPrimary,
                    fontWeight = FontWeight.Bold, fontSize = 16.sp,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = userSearch,
                    onValueChange = { userSearch = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.broadcasts_picker_search)) },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // The match is a case-insensitive substring test on username or email, with the
                // query trimmed first. For example, " Ann " becomes "ann" and matches the username
                // "Joanna". A user with a null email can match only by username, and a blank query
                // shows everyone.
                val q = userSearch.trim().lowercase()
                val filtered = if (q.isEmpty()) users
                else users.filter {
                    it.username.lowercase().contains(q) ||
                        (it.email?.lowercase()?.contains(q) ?: false)
                }
                // The count and "clear all" row shows only once something is selected. Clearing
                // removes every selected id, including users hidden by the current search.
                if (selectedUserIds.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(
                                R.string.broadcasts_picker_selected_count_format,
                                selectedUserIds.size
                            ),
                            color = WTColor.textPrimary,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = { selectedUserIds.clear() }) {
                            Text(stringResource(R.string.broadcasts_picker_clear_all), fontSize = 12.sp)
                        }
                    }
                }
                // The list inside the sheet is capped at 400dp high, so a long user list scrolls
                // within the sheet.
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    items(filtered) { user ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The whole row toggles membership. An id is added at most
                                    // once because the add happens only when the id is not already
                                    // present.
                                    if (user.id in selectedUserIds)
                                        selectedUserIds.remove(user.id)
                                    else
                                        selectedUserIds.add(user.id)
                                }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onCheckedChange is null, so the checkbox only displays the state,
                            // and taps on it go to the row's clickable toggle.
                            Checkbox(
                                checked = user.id in selectedUserIds,
                                onCheckedChange = null,
                            )
                            Column(modifier = Modifier.padding(start = 6.dp)) {
                                Text(
                                    user.username,
                                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                )
                                // The email line is skipped when the email is null or blank, so
                                // users without an email show only their username.
                                if (!user.email.isNullOrBlank()) {
                                    Text(
                                        user.email,
                                        fontSize = 11.sp,
                                        color = WTColor.textSecondary,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The whole page scrolls as one column. History rows are plain children rather than lazy
    // items, so every broadcast in the list is composed at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ── Composer ──────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WTColor.surface, RoundedCornerShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.broadcasts_compose_title),
                color = WTColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.broadcasts_compose_subtitle),
                color = WTColor.textSecondary, fontSize = 12.sp,
            )
            // The title is single-line. The body is at least 96dp tall and shows up to six lines
            // before it scrolls.
            OutlinedTextField(
                value = composeTitle, onValueChange = { composeTitle = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.broadcasts_title_label)) },
                placeholder = { Text(stringResource(R.string.broadcasts_title_placeholder)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = composeBody, onValueChange = { composeBody = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
                label = { Text(stringResource(R.string.broadcasts_body_label)) },
                maxLines = 6,
            )

            // Target picker — three radio-style chips.
            Text(
                stringResource(R.string.broadcasts_target_label),
                color = WTColor.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 4.dp),
            )
            // Each chip gets weight(1f), so the three split the row width equally. Choosing one
            // only changes the target string and leaves the channel and user selections as they
            // were.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TargetChip(
                    label = stringResource(R.string.broadcasts_target_all),
                    selected = target == "all",
                    onClick = { target = "all" },
                    modifier = Modifier.weight(1f),
                )
                TargetChip(
                    label = stringResource(R.string.broadcasts_target_channel),
                    selected = target == "channel",
                    onClick = { target = "channel" },
                    modifier = Modifier.weight(1f),
                )
                TargetChip(
                    label = stringResource(R.string.broadcasts_target_users),
                    selected = target == "users",
                    onClick = { target = "users" },
                    modifier = Modifier.weight(1f),
                )
            }

            // The button shows the chosen channel's name. It falls back to the prompt when no id
            // is selected or when the selected id is not in the loaded list, for example after the
            // channel fetch failed.
            if (target == "channel") {
                Box {
                    OutlinedButton(
                        onClick = { channelMenuOpen = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            channels.find { it.id == selectedChannelId }?.name
                                ?: stringResource(R.string.broadcasts_target_pick_channel),
                            fontSize = 12.sp,
                        )
                    }
                    DropdownMenu(
                        expanded = channelMenuOpen,
                        onDismissRequest = { channelMenuOpen = false },
                    ) {
                        // The menu content receives the holders rather than values, which lets it
                        // read the channel list and set the selection and the open flag.
                        AdminBroadcastsChannelMenu(channelsState, selectedChannelIdState, channelMenuOpenState)
                    }
                }
            }

            if (target == "users") {
                OutlinedButton(
                    onClick = { userPickerOpen = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Gets the live selection list, so the label reflects picks made in the sheet.
                    AdminBroadcastsSelectedUsersLabel(selectedUserIds)
                }
            }

            // The checks run in order and the first failure sets the error and returns without a
            // request. Blank title or body comes first, then a missing channel, then an empty user
            // list. isBlank treats whitespace-only text as empty. For example, with target
            // "users", a filled title and body, and nothing picked, the result is pickUserMsg.
            Button(
                onClick = {
                    if (composeTitle.isBlank() || composeBody.isBlank()) {
                        error = needTitleBody; return@Button
                    }
                    if (target == "channel" && selectedChannelId == null) {
                        error = pickChannelMsg; return@Button
                    }
                    if (target == "users" && selectedUserIds.isEmpty()) {
                        error = pickUserMsg; return@Button
                    }
                    scope.launch {
                        // Old error and success banners are cleared before the send starts, so
                        // only messages from this attempt show.
                        error = null
                        sendResultMsg = null
                        // All relevant holders are handed over, including submittingState, the
                        // compose fields and the history state. The button below is disabled
                        // whenever submitting is true.
                        sendBroadcast(
                            apiClient, selectedUserIds, resultSummaryFormat, submittingState,
                            composeTitleState, composeBodyState, targetState, selectedChannelIdState,
                            sendResultMsgState, isLoadingState, itemsState, errorState,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting,
                colors = ButtonDefaults.buttonColors(containerColor = WTColor.primary),
            ) {
                // While submitting, a small spinner replaces the send icon and the label switches
                // to the sending text.
                if (submitting) CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White, strokeWidth = 2.dp
                )
                else Icon(
                    Icons.AutoMirrored.Filled.Send, contentDescription = null,
                    modifier = Modifier.size(16.dp), tint = Color.White,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(
                        if (submitting) R.string.broadcasts_sending else R.string.broadcasts_send
                    ),
                    color = Color.White, fontWeight = FontWeight.Bold,
                )
            }
        }

        // The error banner and the success banner are independent; each appears whenever its
        // message is non-null.
        error?.let {
            Text(
                "⚠ $it", color = WTColor.error,
                modifier = Modifier.fillMaxWidth()
                    .background(WTColor.error.copy(alpha = 0.1f),
                        RoundedCornerShape(8.dp))
                    .padding(10.dp),
            )
        }
        sendResultMsg?.let {
            Text(
                "✓ $it", color = Color(0xFF22C55E),
                modifier = Modifier.fillMaxWidth()
                    .background(Color(0xFF22C55E).copy(alpha = 0.1f),
                        RoundedCornerShape(8.dp))
                    .padding(10.dp),
            )
        }

        // ── History ────────────────────────────────────────────────────
        Text(
            stringResource(R.string.broadcasts_history_title),
            color = WTColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp),
        )
        // The spinner appears only when loading with nothing to show. During a reload that already
        // has items, the old rows stay visible. The empty text shows only when not loading and the
        // list is empty.
        when {
            isLoading && items.isEmpty() ->
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            items.isEmpty() ->
                Text(
                    stringResource(R.string.broadcasts_history_empty),
                    color = WTColor.textSecondary, fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
                )
            else -> items.forEach { b ->
                BroadcastRow(
                    broadcast = b,
                    onDelete = {
                        scope.launch { deleteBroadcast(apiClient, b, isLoadingState, itemsState, errorState) }
                    },
                )
            }
        }
    }
}

/**
 * Draws one history entry: title, a status pill, up to three lines of body, the counts and a
 * delete button. The row holds no state, and deleting is entirely up to the onDelete callback.
 */
@Composable
private fun BroadcastRow(
    broadcast: ApiClient.Broadcast,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WTColor.surface, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                broadcast.title, color = WTColor.textPrimary,
                fontWeight = FontWeight.Bold, fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            // The known statuses "sent", "pending" and "failed" get a fixed color and a localized
            // label. Any other status shows its raw text on the secondary color.
            val statusColor = when (broadcast.status) {
                "sent" -> Color(0xFF22C55E)
                "pending" -> Color(0xFFF59E0B)
                "failed" -> WTColor.error
                else -> WTColor.textSecondary
            }
            Text(
                text = when (broadcast.status) {
                    "sent" -> stringResource(R.string.broadcasts_status_sent)
                    "pending" -> stringResource(R.string.broadcasts_status_pending)
                    "failed" -> stringResource(R.string.broadcasts_status_failed)
                    else -> broadcast.status
                },
                color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .background(statusColor, RoundedCornerShape(99.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
        Text(
            broadcast.body, color = WTColor.textSecondary, fontSize = 12.sp,
            maxLines = 3,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The counts line appears only when successCount is non-null. For example,
            // successCount 12 and failureCount 3 render as "12 · 3".
            broadcast.successCount?.let {
                Text(
                    "$it · ${broadcast.failureCount}",
                    color = WTColor.textSecondary, fontSize = 10.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            // Tapping the icon calls onDelete directly, and this row asks for no confirmation.
            IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) {
                Icon(
                    Icons.Default.Delete, contentDescription = null,
                    tint = WTColor.error, modifier = Modifier.size(14.dp),
                )
            }
        }
    }
}

/**
 * A pill-shaped selectable chip. selected sets both the fill and the text color, and the caller
 * owns the selection state. The background is applied before clickable and padding, so the touch
 * area and ripple cover the padded pill.
 */
@Composable
fun TargetChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .background(
                if (selected) WTColor.primary else WTColor.surfaceAlt,
                RoundedCornerShape(99.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Color.White else WTColor.textPrimary,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
