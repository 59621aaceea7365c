package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.User
import qa.tab.walkietalkie.ui.theme.WTColor

// State access of the add-member sheet (ChannelDetailAddMemberAction, ChannelDetailSearchHint).

internal fun writeAddMemberAddingId(addingId: MutableState<Int?>, id: Int?) {
    addingId.value = id
}

internal fun writeAddMemberError(errorMessage: MutableState<String?>, message: String?) {
    errorMessage.value = message
}

internal fun readAddMemberSearch(search: MutableState<String>): String = search.value

/**
 * The add-member sheet's list: the [users] who can be added matching the search, at most [limit], other
 * than the user [userId]; with [showAddButton] each row adds its user, else a tap selects it into [selectedState].
 */
internal fun buildAddMemberList(
    showAddButton: Boolean,
    users: List<User>,
    searchState: MutableState<String>,
    errorState: MutableState<String?>,
    addingIdState: MutableState<Int?>,
    channelId: Int,
    limit: Int,
    emptyText: String,
    onSelect: (User) -> Unit,
    selectedState: MutableState<User?>,
    scope: CoroutineScope,
    api: ApiClient,
    userId: Int,
    onAdded: () -> Unit,
    listScope: LazyListScope,
) {
    val query = readAddMemberSearch(searchState).trim()
    val shown = users.filter { it.id != userId && (query.isEmpty() || it.username.contains(query, ignoreCase = true)) }.take(limit)
    errorState.value?.let { message -> listScope.item { Text(message, color = WTColor.error, fontSize = 12.sp) } }
    if (shown.isEmpty()) {
        listScope.item { Text(emptyText, color = WTColor.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(8.dp)) }
    } else if (showAddButton) {
        listScope.items(shown.size) { index ->
            AddMemberItemContent(shown, scope, api, channelId, onAdded, stringResource(R.string.channel_error_add), addingIdState, errorState)(this, index)
        }
    } else {
        listScope.items(shown.size) { index ->
            val user = shown[index]
            Text(
                user.username,
                color = if (selectedState.value?.id == user.id) WTColor.primary else WTColor.textPrimary,
                fontWeight = if (selectedState.value?.id == user.id) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.fillMaxWidth().clickable { selectedState.value = user; onSelect(user) }.padding(12.dp),
            )
        }
    }
}
