/*
 * Returns null for every item, whatever value it is given.
 */
package qa.tab.walkietalkie.ui.screens.channel

internal object NullItemKeyLambda: Function1<Any?, Nothing?> {
    override fun invoke(from: Any?): Nothing? {
        return null
    }
}
