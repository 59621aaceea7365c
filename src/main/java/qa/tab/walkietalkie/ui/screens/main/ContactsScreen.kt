/*
 * Shows the user's contacts and lets them search for other users by username, with call,
 * video-call and add or remove buttons on each row. ContactsScreen reads four state flows from
 * ContactsViewModel and keeps the query text and the active tab locally. Typing in the search
 * field switches between the contacts list and the search results, and forwards every edit to the
 * view model. Each result is drawn by ContactRow, which builds its buttons with ActionCircle and
 * sends clicks back up as callbacks.
 */
package qa.tab.walkietalkie.ui.screens.main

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.User
import qa.tab.walkietalkie.ui.components.AvatarView
import qa.tab.walkietalkie.ui.components.LoadingErrorState
import qa.tab.walkietalkie.ui.theme.WTColor

/** ContactsScreen — список контактов и поиск по username. */
@Composable
fun ContactsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: ContactsViewModel = viewModel()
) {
    // Each flow is collected as Compose state, so any change in the view model recomposes the
    // screen.
    val contacts by vm.contacts.collectAsState()
    val searchResults by vm.searchResults.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val errorMessage by vm.errorMessage.collectAsState()
    // tab is 0 for the contacts list and 1 for search results; it is never set directly by the
    // user, only derived from query.
    var query by remember { mutableStateOf("") }
    var tab by remember { mutableIntStateOf(0) }

    // The Unit key runs this once each time the screen enters composition, so contacts are fetched
    // on every visit rather than on every recomposition.
    LaunchedEffect(Unit) { vm.loadContacts() }

    Column(modifier = modifier.fillMaxSize().background(WTColor.background)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(WTColor.surfaceAlt).clickable { onBack() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.close), tint = WTColor.textPrimary)
                }
                Text(stringResource(R.string.contacts_title), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = WTColor.textPrimary)
            }
            Spacer(Modifier.height(12.dp))
            // A blank query such as "  " sets tab to 0 and shows contacts, while "an" sets tab to
            // 1. vm.search is still called with the blank text either way.
            OutlinedTextField(
                value = query, onValueChange = {
                    query = it
                    tab = if (it.isBlank()) 0 else 1
                    vm.search(it)
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search by username", color = WTColor.textSecondary) },
                leadingIcon = { Icon(Icons.Filled.Search, null, tint = WTColor.textSecondary) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = WTColor.surfaceAlt,
                    unfocusedContainerColor = WTColor.surfaceAlt,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent
                )
            )
        }

        // Both lists feed the same LazyColumn, so switching tabs swaps the data without rebuilding
        // the screen layout.
        val current = if (tab == 0) contacts else searchResults
        // The spinner and error show only on the contacts tab while no contacts are loaded. A
        // failed reload after contacts exist, or any loading or error during a search, leaves the
        // current list on screen instead. Retry always reloads contacts, not the search.
        LoadingErrorState(
            isLoading = isLoading && tab == 0 && contacts.isEmpty(),
            errorMessage = if (errorMessage != null && tab == 0 && contacts.isEmpty()) errorMessage else null,
            onRetry = { vm.loadContacts() }
        ) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // When the list is empty, a single hint item is added instead of rows. The text
                // depends on the tab, so an empty search reads differently from an empty contact
                // list.
                if (current.isEmpty()) {
                    item {
                        Text(
                            if (tab == 0) stringResource(R.string.contacts_empty_hint)
                            else stringResource(R.string.contacts_search_empty),
                            modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                            color = WTColor.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center
                        )
                    }
                }
                // isContact comes only from the tab, so every search result shows the add button
                // and every contact shows remove. Calls skip the view model and go straight to the
                // app-wide call manager, keyed by username.
                items(current) { user ->
                    ContactRow(
                        user = user,
                        isContact = tab == 0,
                        onAdd = { vm.addContact(user) },
                        onRemove = { vm.removeContact(user) },
                        onCall = { isVideo ->
                            WalkieTalkieApp.instance.callManager.startCall(user.username, isVideo)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Lays out one user as avatar, name block and three action buttons, leaving every decision about
 * what a click means to the caller's callbacks.
 */
@Composable
private fun ContactRow(
    user: User,
    isContact: Boolean,
    onAdd: () -> Unit,
    onRemove: () -> Unit,
    onCall: (isVideo: Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(WTColor.surface)
            .border(1.dp, WTColor.border, RoundedCornerShape(12.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The avatar is drawn at 44dp with the online indicator turned on and driven by
        // user.status.
        AvatarView(user.avatar, user.username, 44.dp, showOnline = true, status = user.status)
        // weight(1f) lets the name column take the leftover width, so long names are cut to one
        // line instead of squeezing the buttons.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(user.username, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = WTColor.textPrimary, maxLines = 1)
            // The email line is left out entirely when email is null, so the name then sits alone
            // in the column.
            user.email?.let { Text(it, fontSize = 11.sp, color = WTColor.textSecondary, maxLines = 1) }
        }
        // Both call buttons share onCall; the flag picks audio (false) or video (true).
        ActionCircle(Icons.Filled.Call, WTColor.online) { onCall(false) }
        ActionCircle(Icons.Filled.Videocam, WTColor.primary) { onCall(true) }
        // The third button changes icon, colour and action together, so remove is always shown in
        // the error colour.
        ActionCircle(
            imageVector = if (isContact) Icons.Filled.PersonRemove else Icons.Filled.PersonAdd,
            color = if (isContact) WTColor.error else WTColor.textSecondary,
            onClick = { if (isContact) onRemove() else onAdd() }
        )
    }
}

/**
 * Draws a 38dp circular button outlined and tinted in the given colour. The icon has no content
 * description, so the button carries no spoken label.
 */
@Composable
private fun ActionCircle(imageVector: ImageVector, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .border(1.5.dp, color, CircleShape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Icon(imageVector, null, modifier = Modifier.size(18.dp), tint = color)
    }
}
