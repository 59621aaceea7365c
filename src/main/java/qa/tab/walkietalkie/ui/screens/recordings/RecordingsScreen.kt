/*
 * Lists the voice recordings held by RecordingsViewModel. Each row can play or stop one recording,
 * or delete it. The screen only collects the view model's state flows (recordings, playing id,
 * loading and error) and forwards taps to it. Loading starts once when the screen enters
 * composition; a retry in the error state calls the same load.
 */
package qa.tab.walkietalkie.ui.screens.recordings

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
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.components.LoadingErrorState
import qa.tab.walkietalkie.ui.theme.WTColor

/** The voice recordings of the user's channels: play or stop each, and delete. */
@Composable
fun RecordingsScreen(modifier: Modifier = Modifier) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so it survives
    // recomposition and configuration changes.
    val vm: RecordingsViewModel = viewModel()
    val recordings by vm.recordings.collectAsState()
    val playingId by vm.playingId.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val error by vm.errorMessage.collectAsState()
    // Keyed on Unit, so it loads once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Column(modifier = modifier.fillMaxSize().background(WTColor.background)) {
        Text(
            stringResource(R.string.recordings_title),
            color = WTColor.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(16.dp),
        )
        // The loading state is shown only while the list is empty, so a reload keeps the existing
        // rows visible.
        LoadingErrorState(isLoading = isLoading && recordings.isEmpty(), errorMessage = error, onRetry = { vm.load() }) {
            LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An empty list becomes a single text item inside the LazyColumn, rather than a
                // separate layout.
                if (recordings.isEmpty()) {
                    item { Text(stringResource(R.string.recordings_empty), color = WTColor.textSecondary, fontSize = 13.sp) }
                }
                // Keying rows by id lets the list keep each row tied to its recording when items
                // are deleted or reordered.
                items(recordings, key = { it.id }) { rec ->
                    val playing = playingId == rec.id
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(WTColor.surfaceAlt).padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The same button starts or stops playback; the view model decides which,
                        // based on the recording.
                        IconButton(onClick = { vm.toggle(rec) }) {
                            Icon(
                                if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                                contentDescription = if (playing) stringResource(R.string.channel_stop) else stringResource(R.string.voice_message),
                                tint = WTColor.primary,
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            // Recordings with no channel fall back to a generic label.
                            Text(
                                rec.channel?.name ?: stringResource(R.string.recordings_channel_fallback),
                                color = WTColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                "${rec.user?.username.orEmpty()} · %d:%02d".format(rec.duration / 60, rec.duration % 60),
                                color = WTColor.textSecondary, fontSize = 12.sp,
                            )
                        }
                        // The delete is passed straight to the view model, and the row asks for no
                        // confirmation.
                        IconButton(onClick = { vm.delete(rec) }) {
                            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete), tint = WTColor.error)
                        }
                    }
                }
            }
        }
    }
}
