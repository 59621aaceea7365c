/*
 * Shows the channel at a lazy-list index as a ChannelCard with false and three remembered
 * callbacks: a shared no-op, one that opens the channel by id, and one that pins it.
 */
package qa.tab.walkietalkie.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import qa.tab.walkietalkie.data.models.Channel
import qa.tab.walkietalkie.ui.viewmodels.ChannelsViewModel

class ChannelCardItemContent(
    private val items: List<Channel>,
    private val onChannel: Function1<Int, Unit>,
    private val scope: CoroutineScope,
    private val vm: ChannelsViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val channel = items[index]
        val onClick = remember<Function0<Unit>> { EmptyChannelCardAction }
        // Keyed on onChannel and channel, so recompositions reuse the same callback until either
        // input changes.
        val onOpen = remember<Function0<Unit>>(onChannel, channel) { ChannelCardOpenAction(onChannel, channel) }
        val onPin = remember<Function0<Unit>>(scope, channel, vm) { PinChannelAction(scope, channel, vm) }
        ChannelCard(channel, false, onClick, onOpen, onPin)
    }
}
