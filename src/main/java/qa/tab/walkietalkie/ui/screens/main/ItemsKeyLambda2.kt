/*
 * Turns an index into a key by calling key on items[index].
 */
package qa.tab.walkietalkie.ui.screens.main

class ItemsKeyLambda2(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
