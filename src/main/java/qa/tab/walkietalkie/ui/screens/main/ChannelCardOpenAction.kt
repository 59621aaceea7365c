/*
 * Callback that, when invoked, passes the stored channel's id to onChannel.
 */
package qa.tab.walkietalkie.ui.screens.main

import qa.tab.walkietalkie.data.models.Channel

internal class ChannelCardOpenAction(
    private val onChannel: Function1<Int, Unit>,
    private val channel: Channel
) : Function0<Unit> {
    override fun invoke() {
        onChannel(channel.id)
    }
}
