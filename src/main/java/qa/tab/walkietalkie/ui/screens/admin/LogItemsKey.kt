/*
 * Maps a lazy-list index to the key computed for that item.
 */
package qa.tab.walkietalkie.ui.screens.admin

class LogItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
