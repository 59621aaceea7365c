/*
 * Fills the open dropdown with one item per channel in the list. Choosing an item stores that
 * channel's id as the broadcast target and sets the shared open flag to false to close the menu.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import qa.tab.walkietalkie.data.models.Channel

@Composable
internal fun ColumnScope.AdminBroadcastsChannelMenu(
    channels: MutableState<List<Channel>>,
    targetChannelId: MutableState<Int?>,
    channelMenuOpen: MutableState<Boolean>,
) {
    // Reads channels.value while composing, so the items rebuild when the list changes. An empty
    // list shows no items.
    for (ch in channels.value) {
        DropdownMenuItem(
            text = { ChannelMenuItemContent(ch) },
            onClick = {
                targetChannelId.value = ch.id
                channelMenuOpen.value = false
            },
        )
    }
}

/** A channel's entry in the target menu: its name. */
@Composable
private fun ChannelMenuItemContent(ch: Channel) {
    Text(ch.name)
}
