/*
 * Renders a channel chat screen: a scrolling list of messages with day separators, an optional
 * "typing" line, and a one-row input bar. The caller owns almost all state. It passes in the
 * message text, the recording flag, the playing message id and the typing users, and it receives
 * every user action back through callbacks, with the message id attached where one applies. The
 * only local state is whether the attachment menu is open and the list's scroll position. The item
 * list is rebuilt only when the messages list changes, and its size drives the auto-scroll to the
 * newest entry.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.models.Message
import qa.tab.walkietalkie.ui.theme.WTColor

/**
 * Deletion is offered for the user's own messages, or for any message when canModerate is true.
 * Each per-message callback is wrapped here so the bubble never needs to know the message id.
 */
@Composable
fun ChatView(
    messages: List<Message>,
    currentUserId: Int,
    playingId: Int?,
    typingUsers: Set<String>,
    messageText: String,
    onMessageChange: (String) -> Unit,
    onSend: () -> Unit,
    onPlay: (Message) -> Unit,
    onMicHold: () -> Unit,
    isRecording: Boolean,
    onAttachmentPicked: (ByteArray, String, String) -> Unit,
    onImageTap: (String, String) -> Unit = { _, _ -> },
    canModerate: Boolean = false, // может удалять чужие сообщения
    onDeleteMessage: (Int) -> Unit = {},
    onTranscribed: (Int, String) -> Unit = { _, _ -> },
    onPickImage: () -> Unit = {},
    onPickFile: () -> Unit = {}
) {
    val context = LocalContext.current
    var showAttachMenu by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Авто-скролл к низу при каждом новом сообщении или появлении разделителя даты
    val chatItems = remember(messages) { buildChatItems(messages) }
    // The effect is keyed on the item count, not the contents, so it restarts only when items are
    // added or removed. An edited message keeps the count and does not scroll. For example, 10
    // messages plus 2 day separators make 12 items, so the list scrolls to index 11. A first
    // message on a new day adds 2 items but triggers only one restart.
    LaunchedEffect(chatItems.size) {
        // On an empty list, size - 1 would be -1, which is not a valid index, so the scroll is
        // skipped.
        if (chatItems.isNotEmpty()) listState.animateScrollToItem(chatItems.size - 1)
    }

    // imePadding lifts the whole column above the soft keyboard, so the input bar stays visible
    // while typing.
    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        // weight(1f) gives the list all leftover height, which keeps the typing line and the input
        // bar pinned to the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            state = listState,
            reverseLayout = false,  // items[0] = самое старое, items[last] = самое новое
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Keys must be unique within the list and stable across recompositions so rows keep
            // their state when items shift. The "day-" and "msg-" prefixes stop a date key from
            // colliding with a message key. This relies on each date and each message id appearing
            // only once, because Compose rejects a key that is used twice.
            items(
                count = chatItems.size,
                key = { idx ->
                    when (val it = chatItems[idx]) {
                        is ChatItem.Day -> "day-${it.date}"
                        is ChatItem.Msg -> "msg-${it.message.id}"
                    }
                }
            ) { idx ->
                when (val item = chatItems[idx]) {
                    is ChatItem.Day -> DaySeparator(item.date)
                    is ChatItem.Msg -> {
                        // A message counts as the user's own only when its userId equals
                        // currentUserId.
                        val isMine = item.message.userId == currentUserId
                        // Because playingId holds one id, at most one bubble shows as playing. A
                        // null playingId marks none.
                        val isThisPlaying = playingId == item.message.id
                        MessageBubble(
                            message = item.message,
                            isMine = isMine,
                            isPlaying = isThisPlaying,
                            onPlay = { onPlay(item.message) },
                            onImageTap = onImageTap,
                            canDelete = isMine || canModerate,
                            onDelete = { onDeleteMessage(item.message.id) },
                            onTranscribed = { text -> onTranscribed(item.message.id, text) }
                        )
                    }
                }
            }
        }

        // typing indicator
        if (typingUsers.isNotEmpty()) {
            // Typing names are joined in the set's iteration order, so {"a", "b"} becomes "a, b"
            // in the string resource.
            Text(
                text = stringResource(R.string.channel_typing, typingUsers.joinToString(", ")),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                color = WTColor.textSecondary,
                fontSize = 11.sp,
                textAlign = TextAlign.Start
            )
        }

        // input bar — компактный, всё в одну строку
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(WTColor.background)
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // mic PTT
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (isRecording) WTColor.error else WTColor.primary)
                    .clickable { onMicHold() },
                contentAlignment = Alignment.Center
            ) {
                // The circle's background switches to the error colour while isRecording is true.
                // Each tap calls onMicHold, and the caller decides whether that starts or stops
                // recording.
                Icon(Icons.Filled.Mic, contentDescription = null, tint = Color.White)
            }

            // attachment button — открываем меню с выбором
            Box {
                // The outer Box wraps both the button and the DropdownMenu, so the menu opens
                // anchored at the attachment button.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(WTColor.primary.copy(alpha = 0.85f))
                        .clickable { showAttachMenu = true },
                    contentAlignment = Alignment.Center
                ) {
                    // A tap only sets showAttachMenu to true. The menu closes again through
                    // dismissal or through one of its items.
                    Icon(Icons.Filled.AttachFile, contentDescription = null, tint = Color.White)
                }

                // Dropdown меню выбора: Изображение | Файл
                DropdownMenu(
                    expanded = showAttachMenu,
                    onDismissRequest = { showAttachMenu = false }
                ) {
                    // The menu closes before the image picker is requested, so it is not still
                    // expanded when the picker returns.
                    DropdownMenuItem(
                        text = { Text("Изображение") },
                        onClick = {
                            showAttachMenu = false
                            onPickImage()
                        },
                        leadingIcon = { Icon(Icons.Filled.Image, contentDescription = null) }
                    )
                    // The file item follows the same pattern: it closes the menu first, then calls
                    // onPickFile.
                    DropdownMenuItem(
                        text = { Text("Файл") },
                        onClick = {
                            showAttachMenu = false
                            onPickFile()
                        },
                        leadingIcon = { Icon(Icons.Filled.AttachFile, contentDescription = null) }
                    )
                }
            }

            // text field
            OutlinedTextField(
                value = messageText,
                onValueChange = onMessageChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = WTColor.textPrimary, fontSize = 15.sp),
                placeholder = { Text("Сообщение") },
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = WTColor.textPrimary,
                    unfocusedTextColor = WTColor.textPrimary,
                    focusedContainerColor = WTColor.surfaceAlt,
                    unfocusedContainerColor = WTColor.surfaceAlt,
                    cursorColor = WTColor.primary,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent
                )
            )

            // send button
            val sendEnabled = messageText.isNotBlank()
            // Send is enabled only when the text is not blank, so whitespace-only input such as "
            // " shows the border colour and ignores taps. onSend takes no arguments, so the caller
            // sends the text it already holds.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (sendEnabled) WTColor.primary else WTColor.border)
                    .clickable(enabled = sendEnabled) { onSend() },
                contentAlignment = Alignment.Center
            ) {
                // The auto-mirrored send icon flips horizontally in right-to-left layouts.
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = null,
                    tint = Color.White
                )
            }
        }
    }
}
