/*
 * Lists every channel for an administrator and lets one be deleted, keeping all state local to the
 * composable instead of in a view model. A reload lambda fetches the list through the app-wide API
 * client on the composition's coroutine scope. It runs once on first composition and again from
 * the retry button. Deleting goes through a confirmation dialog driven by the deleting state. It
 * calls the server, then removes the channel from the local list without fetching again.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.Channel
import qa.tab.walkietalkie.ui.components.LoadingErrorState
import qa.tab.walkietalkie.ui.theme.WTColor

/** Admin: every channel with its member and message counts; one can be deleted after confirming. */
@Composable
fun AdminChannelsSection() {
    // The client comes from the application singleton, so this section takes no parameters.
    val api = WalkieTalkieApp.instance.apiClient
    // Coroutines launched here are cancelled when the section leaves composition, so a late
    // response does not write into state of a screen that is gone.
    val scope = rememberCoroutineScope()
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null means the confirmation dialog is open for that channel; null closes it.
    var deleting by remember { mutableStateOf<Channel?>(null) }
    val reload: () -> Unit = {
        scope.launch {
            isLoading = true
            // On success the list is replaced whole and any earlier error cleared; on failure the
            // previous list stays and only the message changes.
            try {
                channels = api.adminListChannels()
                error = null
            } catch (e: Exception) {
                error = e.message
            } finally {
                // finally resets the flag also when the call throws, so the spinner does not stay
                // up after a failure.
                isLoading = false
            }
        }
    }
    // Keyed on Unit, so the first load runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // The spinner shows only while the list is still empty, so a later reload keeps the current
    // rows visible. Any error, though, replaces the whole list with the message and retry button,
    // even when rows were already loaded.
    LoadingErrorState(isLoading = isLoading && channels.isEmpty(), errorMessage = error, onRetry = reload) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by channel id, so they keep their identity when one is removed from
            // the middle of the list.
            items(channels, key = { it.id }) { ch ->
                Row(
                    modifier = Modifier.fillMaxWidth().background(WTColor.surfaceAlt, RoundedCornerShape(14.dp)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(ch.name, color = WTColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        // Missing counts are shown as 0.
                        Text(
                            stringResource(R.string.admin_channel_stats, ch.memberCount ?: 0, ch.messageCount ?: 0),
                            color = WTColor.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // Tapping only records the channel; nothing is deleted until the dialog
                    // confirms.
                    IconButton(onClick = { deleting = ch }) {
                        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.admin_delete_channel), tint = WTColor.error)
                    }
                }
            }
        }
    }

    deleting?.let { ch ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.admin_delete_channel)) },
            text = { Text(stringResource(R.string.admin_delete_channel_confirm, ch.name)) },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch {
                        // The dialog has already closed by now. The channel leaves the local list
                        // only if the server call returns without throwing. A failure sets the
                        // error, which hides the whole list behind the retry screen.
                        try {
                            api.adminDeleteChannel(ch.id)
                            // Assigning a new list without ch is what makes Compose drop that row.
                            channels = channels - ch
                        } catch (e: Exception) {
                            error = e.message
                        }
                    }
                }) { Text(stringResource(R.string.admin_delete), color = WTColor.error) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
