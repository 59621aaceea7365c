/*
 * Turns a per-item key function into one looked up by index.
 */
package qa.tab.walkietalkie.ui.screens.admin

class IndexedKeyFunction<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
