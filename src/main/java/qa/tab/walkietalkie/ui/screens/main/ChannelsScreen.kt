/*
 * Renders the main channel list: a header with a create button and greeting, a search field, an
 * optional error banner, and a lazy list of channels or search results. ChannelsScreen reads
 * joined channels, loading and error state from ChannelsViewModel and the current user from
 * AuthViewModel, then fetches contacts once through the app-wide api client. The query decides the
 * mode: up to two trimmed characters filters joined non-direct channels by name, and three or more
 * switches to a sectioned search over channels, direct chats and contacts. ChannelCard,
 * SearchContactRow and SkeletonChannelRow draw single rows, and CreateChannelDialog gathers fields
 * that are handed back to viewModel.create.
 */
package qa.tab.walkietalkie.ui.screens.main

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.Channel
import qa.tab.walkietalkie.data.models.User
import qa.tab.walkietalkie.ui.theme.WTColor
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel
import qa.tab.walkietalkie.ui.viewmodels.ChannelsViewModel
import java.util.concurrent.CancellationException

/**
 * Screen entry point; onChannel receives a channel id when a row is opened, and the view model
 * defaults to the one scoped to the current owner, so callers may inject their own for sharing or
 * testing.
 */
@Composable
fun ChannelsScreen(
    authVM: AuthViewModel,
    onChannel: (Int) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ChannelsViewModel = viewModel()
) {
    val joined by viewModel.joined.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val user by authVM.user.collectAsState()
    // Query, dialog flag and contacts live in remember, so they survive recomposition but reset
    // when the screen leaves composition.
    var query by remember { mutableStateOf("") }
    var showCreate by remember { mutableStateOf(false) }
    var contacts by remember { mutableStateOf<List<User>>(emptyList()) }
    // Scope tied to this composition, passed into list rows so work they launch is cancelled when
    // the screen goes away.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so this runs once each time the screen enters composition; the contacts
    // request starts only after load() returns.
    LaunchedEffect(Unit) {
        viewModel.load()
        // Contacts are only used for search; a failed load leaves the list empty.
        try { contacts = WalkieTalkieApp.instance.apiClient.listContacts() }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) {}
    }

    // Padding on the header column comes after its background, so the background fills the padded
    // area too.
    Column(modifier = modifier.fillMaxSize().background(WTColor.background)) {
        Column(modifier = Modifier.fillMaxWidth().background(WTColor.background).padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The round plus button only raises showCreate; the dialog itself is drawn at the
                // end of ChannelsScreen, outside the layout column.
                Box(modifier = Modifier.size(42.dp).clip(CircleShape).background(WTColor.primary).clickable { showCreate = true }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Add, contentDescription = null, tint = Color.White)
                }
                // With no signed-in user the name argument is an empty string, so the greeting
                // still renders without a name.
                Text(stringResource(R.string.channels_hello, user?.username ?: ""), color = WTColor.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
                        OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text(stringResource(R.string.channels_search_placeholder)) }, leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = WTColor.textSecondary) }, singleLine = true, shape = RoundedCornerShape(12.dp), colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = WTColor.surfaceAlt, unfocusedContainerColor = WTColor.surfaceAlt, focusedBorderColor = Color.Transparent, unfocusedBorderColor = Color.Transparent))
            Spacer(Modifier.height(12.dp))
            // The count leaves out DIRECT channels, matching what the non-search list shows; for
            // three group channels and two direct chats it shows 3.
            Text(stringResource(R.string.channels_my_channels_count, joined.filter { it.type != "DIRECT" }.size), color = WTColor.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // Modifier order matters here: the first padding gives an outer margin, clip and
        // background draw the rounded red box, and the last padding insets the text inside it.
        errorMessage?.let { Text(stringResource(R.string.channels_error, it), color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).clip(RoundedCornerShape(8.dp)).background(WTColor.error).padding(8.dp)) }
        // Trimming means surrounding spaces neither count toward the search threshold nor take
        // part in matching.
        val trimmedQuery = query.trim()
        // Full search (channels, direct chats and contacts) starts after three characters.
        val searching = trimmedQuery.length > 2
        // Non-search filter: with an empty query every non-direct channel passes; with "ab" only
        // those whose name contains "ab", case-insensitively.
        val filtered = joined.filter { ch ->
            ch.type != "DIRECT" &&
                (trimmedQuery.isEmpty() || ch.name.contains(trimmedQuery, ignoreCase = true))
        }
        // The empty-state message appears only when there are joined channels but none survive the
        // filter, for example a one- or two-letter query that matches nothing or a list of only
        // direct chats; it is suppressed while loading.
        if (!searching && filtered.isEmpty() && !isLoading && joined.isNotEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Filled.Wifi, contentDescription = null, modifier = Modifier.size(56.dp), tint = WTColor.textSecondary)
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.channels_empty), color = WTColor.textSecondary, fontSize = 14.sp)
            }
        }

        // The list content depends on three cases checked in order: first load, search mode, then
        // the plain filtered list.
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Skeleton rows show only while loading with nothing cached, so a reload keeps the
            // existing rows visible instead of flashing placeholders.
            if (isLoading && joined.isEmpty()) {
                items(6) { SkeletonChannelRow() }
                // Returning from the LazyColumn content lambda ends item building, so no search or
                // channel items are added under the skeletons.
                return@LazyColumn
            }
            if (searching) {
                // Channel search also checks the description; the == true comparison makes a null
                // description count as no match.
                val matchedChannels = joined.filter { ch ->
                    ch.type != "DIRECT" &&
                        (ch.name.contains(trimmedQuery, ignoreCase = true) ||
                            ch.description?.contains(trimmedQuery, ignoreCase = true) == true)
                }
                // Direct chats are matched by name only.
                val matchedDirect = joined.filter { ch ->
                    ch.type == "DIRECT" && ch.name.contains(trimmedQuery, ignoreCase = true)
                }
                // A contact matches on username, email or phone; null email or phone never
                // matches. Contacts stay empty if their load failed, so then only channels and
                // chats can be found.
                val matchedContacts = contacts.filter { c ->
                    c.username.contains(trimmedQuery, ignoreCase = true) ||
                        c.email?.contains(trimmedQuery, ignoreCase = true) == true ||
                        c.phone?.contains(trimmedQuery, ignoreCase = true) == true
                }
                // A single "no results" line appears only when all three sections are empty;
                // otherwise each non-empty section gets its own header followed by its rows.
                if (matchedChannels.isEmpty() && matchedDirect.isEmpty() && matchedContacts.isEmpty()) {
                    item { Text(stringResource(R.string.search_no_results), color = WTColor.textSecondary, fontSize = 14.sp) }
                }
                if (matchedChannels.isNotEmpty()) {
                    item { SearchSectionHeader(stringResource(R.string.search_section_channels)) }
                    // Item count and content factory use the same list, so the index passed to
                    // each row is always within its bounds.
                    items(matchedChannels.size, itemContent = MatchedChannelItemContent(matchedChannels, onChannel))
                }
                if (matchedDirect.isNotEmpty()) {
                    item { SearchSectionHeader(stringResource(R.string.search_section_dms)) }
                    items(matchedDirect.size, itemContent = MatchedDirectItemContent(matchedDirect, onChannel))
                }
                if (matchedContacts.isNotEmpty()) {
                    item { SearchSectionHeader(stringResource(R.string.search_section_contacts)) }
                    // The factory's returned row content is invoked directly with the item scope
                    // and index.
                    items(matchedContacts.size) { ContactSearchItemContent(matchedContacts)(this, it) }
                }
            } else {
                // Only this branch wires a long press to pinning the channel, so search results
                // have no long-press action.
                items(filtered.size) { ChannelCardItemContent(filtered, onChannel, scope, viewModel)(this, it) }
            }
        }
    }

    // The dialog closes only through dismissal or a create confirmation; create also hides it
    // right away without waiting for any result.
    if (showCreate) {
        CreateChannelDialog(
            onDismiss = { showCreate = false },
            onCreate = { name, desc, isPrivate, pin ->
                viewModel.create(name, desc, if (isPrivate) "PRIVATE" else "PUBLIC", pin)
                showCreate = false
            }
        )
    }
}

/**
 * Draws one channel row; isJoinable swaps the trailing chevron for a join pill, and onLongClick
 * defaults to doing nothing.
 */
@Composable
internal fun ChannelCard(
    channel: Channel,
    isJoinable: Boolean,
    onJoin: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {}
) {
    // clip before background and border gives the rounded card, and combinedClickable before
    // padding makes the whole card, padding included, respond to taps and long presses.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(WTColor.surface).border(1.dp, WTColor.border, RoundedCornerShape(16.dp)).combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // parseColor throws for strings it cannot read, such as "blue-ish"; runCatching turns that
        // into the primary color, while "#3366FF" parses normally.
        val swatch = runCatching { Color(android.graphics.Color.parseColor(channel.color)) }.getOrDefault(WTColor.primary)
        Box(modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(swatch), contentAlignment = Alignment.Center) {
            // Unknown or missing icon names fall back to the Wifi icon, as does "megaphone".
            val icon = when (channel.icon) {
                "megaphone" -> Icons.Filled.Wifi
                "alert-triangle" -> Icons.Filled.Star
                "users" -> Icons.Filled.People
                else -> Icons.Filled.Wifi
            }
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
        }
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // isFavorite and isMuted are compared with == true, so null is treated as false;
                // isPrivate is used directly.
                if (channel.isFavorite == true) Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(14.dp), tint = WTColor.warning)
                if (channel.isPrivate) Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(12.dp), tint = WTColor.textSecondary)
                if (channel.isMuted == true) Icon(Icons.Filled.NotificationsOff, contentDescription = null, modifier = Modifier.size(14.dp), tint = WTColor.textSecondary)
                Text(channel.name, color = WTColor.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            // Blank descriptions are skipped, so cards without one have no empty second line.
            channel.description?.takeIf { it.isNotEmpty() }?.let { Text(it, color = WTColor.textSecondary, fontSize = 12.sp, maxLines = 1) }
            Spacer(modifier = Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null, modifier = Modifier.size(12.dp), tint = WTColor.textSecondary)
                    // Missing counts show as 0 rather than the text "null".
                    Text((channel.messageCount ?: 0).toString(), color = WTColor.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.People, contentDescription = null, modifier = Modifier.size(12.dp), tint = WTColor.textSecondary)
                    Text((channel.memberCount ?: 0).toString(), color = WTColor.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        if (isJoinable) {
            // A 999.dp corner radius makes the join button a full pill whatever its height, since
            // the radius is limited by the shape's size. Its own clickable takes the tap, so
            // joining does not also trigger the card's onClick.
            Box(modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(WTColor.primary).clickable { onJoin() }.padding(horizontal = 12.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
                Text(stringResource(R.string.channels_join), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            // The chevron follows the layout direction, pointing left in right-to-left locales so
            // it always faces the end of the row.
            val dir = LocalLayoutDirection.current
            Icon(if (dir == LayoutDirection.Rtl) Icons.Filled.ChevronLeft else Icons.Filled.ChevronRight, contentDescription = null, tint = WTColor.textSecondary)
        }
    }
}

/**
 * Collects name, description, a private flag and a join code, passing them unchanged to onCreate
 * on confirm; no field is checked here.
 */
@Composable
private fun CreateChannelDialog(
    onDismiss: () -> Unit,
    onCreate: (String, String, Boolean, String) -> Unit
) {
    // These fields are remembered inside the dialog, so they start empty again each time the
    // dialog is reopened.
    var name by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    var isPrivate by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onCreate(name, desc, isPrivate, pin) }) { Text(stringResource(R.string.create)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.channels_new_channel)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(stringResource(R.string.channels_name)) })
                OutlinedTextField(value = desc, onValueChange = { desc = it }, label = { Text(stringResource(R.string.channels_description)) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = isPrivate, onCheckedChange = { isPrivate = it })
                    Text(" " + stringResource(R.string.channels_private))
                }
                // The join code field is shown only while the private switch is on, but pin keeps
                // whatever was typed and is always passed to onCreate.
                if (isPrivate) OutlinedTextField(value = pin, onValueChange = { pin = it }, label = { Text(stringResource(R.string.channels_join_code)) })
            }
        }
    )
}

/**
 * Section label used above each group of search results, aligned to the start edge so it follows
 * the layout direction.
 */
@Composable
private fun SearchSectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
        color = WTColor.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Start
    )
}

/**
 * Read-only contact row for search results; it has no click handling of its own.
 */
@Composable
internal fun SearchContactRow(user: User) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(WTColor.surface)
            .border(1.dp, WTColor.border, RoundedCornerShape(16.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(WTColor.primary.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center
        ) {
            // The avatar shows the user's initials on a faint tint of the primary color, at 18%
            // alpha.
            Text(
                text = user.initials,
                color = WTColor.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = user.username,
                color = WTColor.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            // Like channel descriptions, an empty email is skipped rather than drawn as a blank
            // line.
            user.email?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    text = it,
                    color = WTColor.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Placeholder row matching ChannelCard's size and shape, with a moving highlight drawn over gray
 * blocks.
 */
@Composable
private fun SkeletonChannelRow() {
    val transition = rememberInfiniteTransition(label = "skeleton")
    // shift runs linearly from -400 to 1200 pixels over 1200 ms, then jumps back; at -400 the
    // highlight band (-400 to 0) is entirely left of each block, and at 1200 it has passed the
    // right edge of blocks up to 1200 px wide.
    val shift by transition.animateFloat(
        initialValue = -400f,
        targetValue = 1200f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shift"
    )
    val base = WTColor.surfaceAlt
    val highlight = WTColor.border.copy(alpha = 0.6f)
    // The gradient is base, highlight, base across 400 px starting at shift, so only a 400 px band
    // is lighter; because the brush applies in each Box's own coordinates, the band sweeps every
    // block from its own left edge.
    val brush = Brush.linearGradient(
        colors = listOf(base, highlight, base),
        start = Offset(shift, 0f),
        end = Offset(shift + 400f, 0f)
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(WTColor.surface)
            .border(1.dp, WTColor.border, RoundedCornerShape(16.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The square matches ChannelCard's 48 dp icon tile, and the three bars below stand in for
        // name, description and counts.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(brush)
        )
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Box(
                modifier = Modifier
                    .size(width = 140.dp, height = 14.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(brush)
            )
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .size(width = 200.dp, height = 12.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(brush)
            )
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .size(width = 90.dp, height = 10.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(brush)
            )
        }
    }
}
