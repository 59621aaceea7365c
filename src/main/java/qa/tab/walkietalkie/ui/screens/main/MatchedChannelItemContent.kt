/*
 * Builds lazy-list item content that renders the channel at each index as a ChannelCard with
 * channel actions.
 */
package qa.tab.walkietalkie.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import qa.tab.walkietalkie.data.models.Channel

internal fun MatchedChannelItemContent(
  items: List<Channel>,
  onChannel: (Int) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val channel = items[index]
  ChannelCard(
    channel,
    false,
    remember { EmptyChannelAction },
    remember(onChannel, channel) { ChannelOpenAction(onChannel, channel) },
  )
}
