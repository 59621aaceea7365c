/*
 * Gives the content type for an index by applying contentType to the item there.
 */
package qa.tab.walkietalkie.ui.screens.main

class ItemsContentTypeLambda3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
