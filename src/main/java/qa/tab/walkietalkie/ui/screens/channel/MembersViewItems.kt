/*
 * Supplies the text and icons of a member's moderation menu and the click handlers behind them.
 * The label and icon composables each choose between two resources based on the member's current
 * state, so one menu entry reads as either the action or its reverse. Each click class is a
 * function object that holds its arguments until it is invoked. On invocation it calls moderate,
 * which closes the menu and clears the last error at once, then launches the API call in the given
 * scope. After that it either reloads or stores an error message.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.TimerOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.ChannelMember
import qa.tab.walkietalkie.ui.theme.WTColor

// The labels, icons and actions of a member's moderation menu (MembersViewDropdownContent).

@Composable
internal fun MembersViewVoiceLabel(isNowMuted: Boolean) {
    // When the member is already muted, the entry offers the unban wording; otherwise it offers
    // the mute wording.
    Text(stringResource(if (isNowMuted) R.string.channel_voice_unban else R.string.channel_mute_voice))
}

@Composable
internal fun MembersViewMuteVoiceLabel(isNowMuted: Boolean) {
    // The icon shows what a tap will do: Mic to let a muted member speak again, MicOff to mute
    // them.
    Icon(if (isNowMuted) Icons.Filled.Mic else Icons.Filled.MicOff, contentDescription = null)
}

@Composable
internal fun MembersViewTempMuteLabel(isTempMuted: Boolean) {
    // The text flips in the same way as the voice entry: unmute when a temporary mute is active,
    // the 15-minute mute otherwise.
    Text(stringResource(if (isTempMuted) R.string.channel_unmute_member else R.string.channel_mute_15_min))
}

@Composable
internal fun MembersViewTempMuteActionLabel(isTempMuted: Boolean) {
    Icon(if (isTempMuted) Icons.Filled.TimerOff else Icons.Filled.Timer, contentDescription = null)
}

@Composable
internal fun MembersViewBanLabel() {
    Text(stringResource(R.string.channel_ban_user), color = WTColor.error)
}

@Composable
internal fun MembersViewBanIcon() {
    Icon(Icons.Filled.Block, contentDescription = null, tint = WTColor.error)
}

@Composable
internal fun MembersViewRemoveLabel() {
    Text(stringResource(R.string.channel_remove_member), color = WTColor.error)
}

@Composable
internal fun MembersViewRemoveIcon() {
    Icon(Icons.Filled.PersonRemove, contentDescription = null, tint = WTColor.error)
}

/** Runs one moderation call for a member: closes the menu, then reloads, or shows [failedMsg]. */
private fun moderate(
    scope: CoroutineScope,
    showMemberMenu: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onReload: () -> Unit,
    failedMsg: String,
    call: suspend () -> Unit,
) {
    // Both states are reset before the launch, so the menu closes and any old error disappears
    // right away rather than after the network call.
    showMemberMenu.value = false
    errorMessage.value = null
    // The work runs in the caller's scope, so cancelling that scope also drops the pending reload.
    scope.launch {
        try {
            call()
            // onReload runs only if call returned without throwing, so a failed action never
            // refreshes the list.
            onReload()
        } catch (e: Exception) {
            // When the exception has no message, the string the caller supplied is shown instead.
            errorMessage.value = e.message ?: failedMsg
        }
    }
}

/** Mutes the member's voice in the channel, or lets them talk again. */
internal class MembersViewMuteVoiceClick(
    private val scope: CoroutineScope,
    private val showMemberMenu: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val api: ApiClient,
    private val channelId: Int,
    private val member: ChannelMember,
    private val onReload: () -> Unit,
    private val errMuteVoice: String,
) : () -> Unit {
    /**
     * Reads the member's state when the user taps, so the request reverses whatever state the
     * member held when the menu was built.
     */
    override fun invoke() = moderate(scope, showMemberMenu, errorMessage, onReload, errMuteVoice) {
        // `!= true` counts a null isVoiceBanned as not banned, so a member with no known state
        // gets true, which means ban.
        api.setMemberVoiceBan(channelId, member.userId, member.isVoiceBanned != true)
    }
}

/** Keeps the member from talking for 15 minutes, or lifts it. */
internal class MembersViewTempMuteClick(
    private val scope: CoroutineScope,
    private val showMemberMenu: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val isTempMuted: Boolean,
    private val api: ApiClient,
    private val channelId: Int,
    private val member: ChannelMember,
    private val onReload: () -> Unit,
    private val errMute: String,
) : () -> Unit {
    /**
     * isTempMuted is captured when the handler is made, not read from member, so it must match the
     * state the menu showed.
     */
    override fun invoke() = moderate(scope, showMemberMenu, errorMessage, onReload, errMute) {
        // A duration of 0 lifts an active temporary mute; otherwise the mute is set for 15.
        api.tempMuteMember(channelId, member.userId, if (isTempMuted) 0 else 15)
    }
}

/** Bans the member from the channel. */
internal class MembersViewBanClick(
    private val scope: CoroutineScope,
    private val showMemberMenu: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val api: ApiClient,
    private val channelId: Int,
    private val member: ChannelMember,
    private val onReload: () -> Unit,
    private val errBan: String,
) : () -> Unit {
    /**
     * Unlike the mute handlers, this one does not toggle: each invocation sends a ban.
     */
    override fun invoke() = moderate(scope, showMemberMenu, errorMessage, onReload, errBan) {
        api.banChannelMember(channelId, member.userId)
    }
}
