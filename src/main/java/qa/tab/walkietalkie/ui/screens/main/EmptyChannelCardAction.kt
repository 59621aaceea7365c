package qa.tab.walkietalkie.ui.screens.main

/**
 * Stateless no-op callback, passed as ChannelCard's click handler in list rows.
 */
internal object EmptyChannelCardAction : Function0<Unit> {
    override fun invoke() {
    }
}
