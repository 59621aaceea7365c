/*
 * Defines the three channel-screen tabs, each pairing a title string resource with a Material
 * icon.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.vector.ImageVector
import qa.tab.walkietalkie.R

/**
 * Enum order sets each ordinal, so reordering entries changes any ordinal-based index or entries
 * list.
 */
internal enum class ChannelTab(@StringRes val titleRes: Int, val icon: ImageVector) {
    PTT(R.string.channel_tab_ptt, Icons.Filled.Wifi),
    CHAT(R.string.channel_tab_chat, Icons.AutoMirrored.Filled.Chat),
    MEMBERS(R.string.channel_tab_members, Icons.Filled.People),
}
