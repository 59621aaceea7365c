package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.runtime.MutableState
import qa.tab.walkietalkie.data.models.Channel

// Adds the channel to the selection or removes it, depending on its current state.
internal class ChannelToggleAction(
    private val isSelected: Boolean,
    private val channel: Channel,
    private val selected: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // The flag captured at creation decides the direction; a fresh set is assigned so
        // observers of the state see the change.
        selected.value =
            if (isSelected) {
                selected.value - channel.id
            } else {
                selected.value + channel.id
            }
    }
}
