/*
 * Turns a per-item content-type function into one looked up by list index.
 */
package qa.tab.walkietalkie.ui.screens.admin

class IndexedContentTypeFunction<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
