/*
 * Gives the key for an index by applying key to the item there.
 */
package qa.tab.walkietalkie.ui.screens.main

class ItemsKeyLambda3(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
