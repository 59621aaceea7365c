/*
 * Zero-argument callback pairing a channel with an id handler, so a click can open that channel.
 */
package qa.tab.walkietalkie.ui.screens.main

import qa.tab.walkietalkie.data.models.Channel

internal class ChannelOpenAction(
    private val onChannel: Function1<Int, Unit>,
    private val channel: Channel
) : Function0<Unit> {
    /**
     * Forwards channel.id to onChannel.
     */
    override fun invoke() {
        onChannel(channel.id)
    }
}
