/*
 * Shared stateless callback that does nothing when invoked.
 */
package qa.tab.walkietalkie.ui.screens.main

internal object EmptyChannelAction : Function0<Unit> {
    override fun invoke() {
    }
}
