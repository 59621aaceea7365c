/*
 * Maps a lazy-list index to the content type computed for that item.
 */
package qa.tab.walkietalkie.ui.screens.admin

class SuggestionItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
