/*
 * Keeps a per-user map of live locations for the selected channel. Each emitted location whose
 * channelId equals the current selection replaces that user's entry, and locations from other
 * channels are dropped.
 */
package qa.tab.walkietalkie.ui.screens.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import qa.tab.walkietalkie.data.models.LiveLocation

internal class LiveLocationCollector(
    private val selectedChannelId: MutableState<Int?>,
    private val liveLocations: MutableState<Map<Int, LiveLocation>>,
) : FlowCollector<LiveLocation> {
    override suspend fun emit(loc: LiveLocation) {
        val cid = loc.channelId
        if (cid == selectedChannelId.value) {
            liveLocations.value = liveLocations.value + (loc.userId to loc)
        }
    }
}
