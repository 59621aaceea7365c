/*
 * Draws one chat message bubble plus its delete confirmation. MessageBubble chooses alignment,
 * colour and content from isMine and message.type. Deletion goes through a local confirmDelete
 * flag, so onDelete runs only from the dialog's confirm button. Voice messages go to VoiceContent,
 * which keeps its own transcribing and failed flags and reads server capabilities from
 * CapabilitiesStore. It calls the app's API client directly and hands the text to onTranscribed
 * instead of storing it.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.CapabilitiesStore
import qa.tab.walkietalkie.data.api.resolveUrl
import qa.tab.walkietalkie.data.models.Message
import qa.tab.walkietalkie.ui.theme.WTColor

/**
 * One chat message: text, picture (tap opens it), file, or voice with play/stop and, when the server offers it,
 * a transcription that is handed back through [onTranscribed]. Mine sit at the end in the brand colour.
 */
@Composable
fun MessageBubble(
    message: Message,
    isMine: Boolean,
    isPlaying: Boolean,
    onPlay: () -> Unit,
    onImageTap: (String, String) -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
    onTranscribed: (String) -> Unit,
) {
    // The flag is remembered per bubble. Both delete buttons only raise it; the dialog does the
    // actual deletion.
    var confirmDelete by remember { mutableStateOf(false) }
    val textColor = if (isMine) Color.White else WTColor.textPrimary
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The delete button sits on the outer side of the bubble: before it for my end-aligned
        // messages, and after it for others (see the matching line below). Only one of the two is
        // ever shown.
        if (canDelete && isMine) DeleteButton { confirmDelete = true }
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(if (isMine) WTColor.MyMessage else WTColor.OtherMessage, RoundedCornerShape(16.dp))
                .padding(10.dp),
        ) {
            // The sender name is shown only on other people's messages; a null user gives an empty
            // line.
            if (!isMine) Text(message.user?.username.orEmpty(), color = WTColor.primary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // resolveUrl can yield null, which disables the image tap below.
            val url = message.filePath.resolveUrl()
            // The type match is exact and case-sensitive, so any unrecognised type is shown as
            // plain text.
            when (message.type) {
                "IMAGE" -> AsyncImage(
                    model = url,
                    contentDescription = stringResource(R.string.image_message),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(200.dp).clickable(enabled = url != null) { url?.let { onImageTap(it, message.content) } },
                )
                "FILE" -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = stringResource(R.string.file_message), tint = textColor)
                    Text(message.content, color = textColor, fontSize = 14.sp, modifier = Modifier.padding(start = 6.dp))
                }
                "VOICE" -> VoiceContent(message, isPlaying, textColor, onPlay, onTranscribed)
                else -> Text(message.content, color = textColor, fontSize = 15.sp)
            }
        }
        if (canDelete && !isMine) DeleteButton { confirmDelete = true }
    }
    if (confirmDelete) {
        // Dismissing and cancelling only clear the flag. Confirming clears it before calling
        // onDelete, so the dialog closes even if deletion takes time.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.channel_delete_message_title)) },
            text = { Text(stringResource(R.string.channel_delete_message_confirm)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) { Text(stringResource(R.string.delete), color = WTColor.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

@Composable
private fun DeleteButton(onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete), tint = WTColor.textSecondary, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun VoiceContent(message: Message, isPlaying: Boolean, textColor: Color, onPlay: () -> Unit, onTranscribed: (String) -> Unit) {
    // Collected as state, so the transcribe button appears or disappears when the server
    // capabilities change.
    val capabilities by CapabilitiesStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    var transcribing by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onPlay, modifier = Modifier.size(36.dp)) {
            Icon(
                if (isPlaying) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                contentDescription = stringResource(if (isPlaying) R.string.channel_stop else R.string.voice_message),
                tint = textColor,
            )
        }
        // A null duration shows 0:00; for example, 75 seconds becomes 75/60=1 and 75%60=15, shown
        // as 1:15.
        val seconds = message.duration ?: 0
        Text("%d:%02d".format(seconds / 60, seconds % 60), color = textColor, fontSize = 13.sp)
    }
    val transcription = message.transcription
    // The order of cases matters. An existing transcription wins over a running request. The
    // button appears only when neither applies and transcription is enabled; otherwise nothing is
    // drawn.
    when {
        transcription != null -> Text(transcription, color = textColor, fontSize = 13.sp)
        transcribing -> Text(stringResource(R.string.transcribe_loading), color = textColor, fontSize = 12.sp)
        capabilities.transcription -> TextButton(onClick = {
            transcribing = true
            failed = false
            scope.launch {
                try {
                    // The result is not kept here. Unless the caller updates
                    // message.transcription, the button returns once transcribing resets.
                    onTranscribed(WalkieTalkieApp.instance.apiClient.transcribeMessage(message.id))
                } catch (e: Exception) {
                    failed = true
                } finally {
                    // Runs on both success and failure, so the loading text never stays on screen
                    // after the request ends.
                    transcribing = false
                }
            }
        }) { Text(stringResource(R.string.transcribe_button), color = textColor, fontSize = 12.sp) }
    }
    // Drawn below whatever the when block chose, and it stays until the next attempt clears it.
    if (failed) Text(stringResource(R.string.transcribe_failed), color = WTColor.error, fontSize = 11.sp)
}
