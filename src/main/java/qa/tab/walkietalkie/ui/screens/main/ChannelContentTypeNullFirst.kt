/*
 * Content-type function that returns null for every channel, ignoring its argument.
 */
package qa.tab.walkietalkie.ui.screens.main

import qa.tab.walkietalkie.data.models.Channel

private object ChannelContentTypeNullFirst : Function1<Channel, Any?> {
  override fun invoke(it: Channel): Any? = null
}
