package qa.tab.walkietalkie.ui.screens.admin

// Maps an item index to the content type of the item at that position.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
