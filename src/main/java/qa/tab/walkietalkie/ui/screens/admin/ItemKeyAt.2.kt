package qa.tab.walkietalkie.ui.screens.admin

// Maps an item index to the key of the item at that position.
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
