/*
 * Merges participants from join events on this channel into shared Compose state, ignoring events
 * for other channels.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import qa.tab.walkietalkie.data.models.CallEvent

/** Adds joining participants of this channel to the participant set. */
internal class ParticipantJoinCollector(
    private val channelId: Int,
    private val participantIds: MutableState<Set<Int>>
) : FlowCollector<CallEvent> {
    override suspend fun emit(value: CallEvent) {
        if (value.channelId != channelId) return
        // Set union drops duplicates: {1,2} plus [2,3] gives {1,2,3}, assigned as a new set.
        participantIds.value = participantIds.value + value.participants.toSet()
    }
}
