/*
 * Renders a channel member's dropdown menu with four moderation entries: voice mute, temporary
 * mute, ban and removal. Each entry's click handler is a separate callable object built from the
 * shared coroutine scope, API client, channel id, member, reload callback and a fallback error
 * text. Each handler is wrapped in remember, so the same object survives recompositions until one
 * of its listed keys changes. The MutableState holders passed in are handed on to the handlers,
 * which read and write them after the click rather than during composition.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.ChannelMember

internal class MembersViewDropdownContent(
    private val member: ChannelMember,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val channelId: Int,
    private val onReload: () -> Unit,
    private val errMuteVoice: String,
    private val isTempMuted: Boolean,
    private val errMute: String,
    private val errBan: String,
    private val errRemove: String,
    private val showMemberMenu: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val removingUserId: MutableState<Int?>,
) {
    @Composable
    operator fun invoke() {
        // A null isVoiceBanned counts as not muted; this one flag picks both the label and the
        // icon of the first entry.
        val isNowMuted = member.isVoiceBanned == true
        DropdownMenuItem(
            text = { MembersViewVoiceLabel(isNowMuted) },
            onClick = remember(scope, api, channelId, member, onReload, errMuteVoice) {
                MembersViewMuteVoiceClick(
                    scope,
                    showMemberMenu,
                    errorMessage,
                    api,
                    channelId,
                    member,
                    onReload,
                    errMuteVoice
                )
            },
            leadingIcon = { MembersViewMuteVoiceLabel(isNowMuted) }
        )
        DropdownMenuItem(
            text = { MembersViewTempMuteLabel(isTempMuted) },
            onClick = remember(scope, isTempMuted, api, channelId, member, onReload, errMute) {
                MembersViewTempMuteClick(
                    scope,
                    showMemberMenu,
                    errorMessage,
                    isTempMuted,
                    api,
                    channelId,
                    member,
                    onReload,
                    errMute
                )
            },
            leadingIcon = { MembersViewTempMuteActionLabel(isTempMuted) }
        )
        DropdownMenuItem(
            text = { MembersViewBanLabel() },
            onClick = remember(scope, api, channelId, member, onReload, errBan) {
                MembersViewBanClick(
                    scope,
                    showMemberMenu,
                    errorMessage,
                    api,
                    channelId,
                    member,
                    onReload,
                    errBan
                )
            },
            leadingIcon = { MembersViewBanIcon() }
        )
        // The divider sets removal apart from the three entries above it.
        HorizontalDivider()
        DropdownMenuItem(
            text = { MembersViewRemoveLabel() },
            onClick = remember(member, scope, api, channelId, onReload, errRemove) {
                MembersViewRemoveMemberClick(
                    member,
                    scope,
                    showMemberMenu,
                    removingUserId,
                    errorMessage,
                    api,
                    channelId,
                    onReload,
                    errRemove
                )
            },
            leadingIcon = { MembersViewRemoveIcon() }
        )
    }
}
