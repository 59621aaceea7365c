/*
 * Adapts a per-item content-type function into an index lookup over a fixed item list.
 */
package qa.tab.walkietalkie.ui.screens.channel

class MembersViewContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
