package qa.tab.walkietalkie.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import qa.tab.walkietalkie.data.models.Channel

/**
 * Same as ChannelItemContentFirst, but with the Alt actions; an index outside items throws.
 */
private fun ChannelItemContentSecond(
  items: List<Channel>,
  onChannel: (Channel) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val channel = items[index]
  ChannelCard(
    channel,
    false,
    remember { ChannelActionDefaultAlt },
    remember(onChannel, channel) { ChannelSelectActionAlt(onChannel, channel) },
  )
}
