/*
 * Callback that, when invoked, hands the stored dm channel's id to onChannel.
 */
package qa.tab.walkietalkie.ui.screens.main

import qa.tab.walkietalkie.data.models.Channel

internal class DmOpenAction(
    private val onChannel: Function1<Int, Unit>,
    private val dm: Channel
) : Function0<Unit> {
    override fun invoke() {
        onChannel(dm.id)
    }
}
