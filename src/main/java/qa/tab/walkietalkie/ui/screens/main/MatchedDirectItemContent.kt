package qa.tab.walkietalkie.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import qa.tab.walkietalkie.data.models.Channel

/**
 * Same as MatchedChannelItemContent, but with the direct chats' actions; an index outside items throws.
 */
internal fun MatchedDirectItemContent(
  items: List<Channel>,
  onChannel: (Int) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val channel = items[index]
  ChannelCard(
    channel,
    false,
    remember { EmptyDmAction },
    remember(onChannel, channel) { DmOpenAction(onChannel, channel) },
  )
}
