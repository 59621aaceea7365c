/*
 * Shows a searchable list of conversations kept in MessagesViewModel, and opens a channel when a
 * row is tapped. MessagesScreen collects the view model's flows, starts one load, filters the list
 * by the search text while composing, and hands the result to LoadingErrorState. ConversationRow
 * draws each entry, and previewText builds its one-line subtitle from the last message. The search
 * field's text lives in the view model, so the field and the filter always read the same value.
 */
package qa.tab.walkietalkie.ui.screens.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.models.Conversation
import qa.tab.walkietalkie.ui.components.LoadingErrorState
import qa.tab.walkietalkie.ui.theme.WTColor

@Composable
fun MessagesScreen(
    onChannel: (Int) -> Unit,
    modifier: Modifier = Modifier,
    vm: MessagesViewModel = viewModel(),
) {
    // Each collectAsState makes the screen recompose whenever that flow emits a new value.
    val conversations by vm.conversations.collectAsState()
    val search by vm.search.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val error by vm.errorMessage.collectAsState()
    // Keyed on Unit, this calls load once when the screen enters composition, not on every
    // recomposition. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { vm.load() }

    // An empty search keeps every conversation. Otherwise a name matches on a case-insensitive
    // substring, so "ops" matches "Field Ops". The list is filtered again on each recomposition.
    val filtered = conversations.filter { search.isEmpty() || it.name.contains(search, ignoreCase = true) }

    Column(modifier = modifier.fillMaxSize().background(WTColor.background)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(stringResource(R.string.messages_title), fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = search, onValueChange = vm::setSearch,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = WTColor.textPrimary, fontSize = 14.sp),
                placeholder = { Text(stringResource(R.string.messages_search_placeholder), color = WTColor.textSecondary) },
                leadingIcon = { Icon(Icons.Filled.Search, null, tint = WTColor.textSecondary) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = WTColor.textPrimary,
                    unfocusedTextColor = WTColor.textPrimary,
                    focusedContainerColor = WTColor.surface,
                    unfocusedContainerColor = WTColor.surface,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                    cursorColor = WTColor.primary
                )
            )
        }
        // The spinner and error only replace the list while nothing has been loaded yet. Once
        // conversations is non-empty, a later reload or error leaves the existing list on screen.
        // Retry calls the same load as the first launch.
        LoadingErrorState(
            isLoading = isLoading && conversations.isEmpty(),
            errorMessage = if (error != null && conversations.isEmpty()) error else null,
            onRetry = { vm.load() },
        ) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by channelId, so channelIds must be unique within the list,
                // because LazyColumn rejects duplicate keys. The keys let rows keep their identity
                // as the filter changes.
                items(filtered, key = { it.channelId }) { c ->
                    ConversationRow(c) { onChannel(c.channelId) }
                }
            }
        }
    }
}

@Composable
private fun ConversationRow(c: Conversation, onClick: () -> Unit) {
    // parseColor throws on strings it can't read, for example a hex value without '#'. runCatching
    // catches that and the tile falls back to the primary color.
    val bg = runCatching { Color(android.graphics.Color.parseColor(c.color)) }.getOrDefault(WTColor.primary)
    // Only "users" and "alert-triangle" get their own icons; "megaphone" and any other value both
    // show the Wifi icon.
    val icon = when (c.icon) {
        "users" -> Icons.Filled.People
        "alert-triangle" -> Icons.Filled.Warning
        "megaphone" -> Icons.Filled.Wifi
        else -> Icons.Filled.Wifi
    }
    // The row is clipped before its background and click handler, so the ripple stays inside the
    // rounded corners. The padding comes after clickable, so the whole padded area responds to
    // taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(WTColor.surface)
            .border(1.dp, WTColor.border, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(bg),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, tint = Color.White) }
        // weight(1f) gives the text column all the width left after the 52dp icon tile and the
        // 12dp spacing.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The mute and favorite badges are independent, so both can appear before the
                // name.
                if (c.isMuted) Icon(Icons.AutoMirrored.Filled.VolumeOff, null, tint = WTColor.textSecondary, modifier = Modifier.size(12.dp))
                if (c.isFavorite) Icon(Icons.Filled.Star, null, tint = Color(0xFFF59E0B), modifier = Modifier.size(12.dp))
                Text(c.name, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            Text(previewText(c), color = WTColor.textSecondary, fontSize = 12.sp, maxLines = 1)
        }
    }
}

@Composable
private fun previewText(c: Conversation): String {
    // With no last message the placeholder is shown. A voice message shows its label whatever its
    // content is. Any other message shows as "username: content", and the prefix is dropped when
    // user is null.
    val last = c.lastMessage ?: return stringResource(R.string.messages_no_messages)
    if (last.isVoice) return stringResource(R.string.messages_voice_message)
    return (last.user?.let { "${it.username}: " } ?: "") + last.content
}
