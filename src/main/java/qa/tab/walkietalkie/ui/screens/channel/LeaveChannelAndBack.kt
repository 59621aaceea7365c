/*
 * Asks the server to leave the channel, then always closes the leave confirmation, clears the
 * in-flight flag and navigates back, whether or not the call succeeded.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.runtime.MutableState

import qa.tab.walkietalkie.WalkieTalkieApp

suspend fun leaveChannelAndBack(
    onBack: () -> Unit,
    channelId: Int,
    showLeaveConfirm: MutableState<Boolean>,
    leaveInFlight: MutableState<Boolean>
) {
    try {
        WalkieTalkieApp.instance.apiClient.leaveChannel(channelId)
    } catch (e: Throwable) {
        // Failures are ignored; the screen is left either way.
    }
    showLeaveConfirm.value = false
    leaveInFlight.value = false
    onBack()
}
