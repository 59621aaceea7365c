/*
 * Removes participants named in leave events on this channel from shared Compose state, ignoring
 * events for other channels.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import qa.tab.walkietalkie.data.models.CallEvent

/** Removes leaving participants of this channel from the participant set. */
internal class ParticipantLeaveCollector(
    private val channelId: Int,
    private val participantIds: MutableState<Set<Int>>
) : FlowCollector<CallEvent> {
    override suspend fun emit(value: CallEvent) {
        if (value.channelId != channelId) return
        // Ids not in the set are ignored: {1,2,3} minus [3,4] gives {1,2}, assigned as a new set.
        participantIds.value = participantIds.value - value.participants.toSet()
    }
}
