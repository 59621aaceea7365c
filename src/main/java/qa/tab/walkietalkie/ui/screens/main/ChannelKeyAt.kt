/*
 * Turns a per-channel key function into an index lookup; indexes outside items throw.
 */
package qa.tab.walkietalkie.ui.screens.main

import qa.tab.walkietalkie.data.models.Channel

private class ChannelKeyAt(
  private val key: (Channel) -> Any?,
  private val items: List<Channel>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
