/*
 * Shared stateless callback; invoking it has no effect.
 */
package qa.tab.walkietalkie.ui.screens.main

internal object EmptyDmAction : Function0<Unit> {
    override fun invoke() {
    }
}
