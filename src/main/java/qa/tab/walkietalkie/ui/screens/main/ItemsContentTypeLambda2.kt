/*
 * Turns an index into a content type by calling contentType on items[index].
 */
package qa.tab.walkietalkie.ui.screens.main

class ItemsContentTypeLambda2(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
