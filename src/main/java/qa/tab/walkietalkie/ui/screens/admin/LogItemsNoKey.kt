/*
 * A key or content-type function that returns null for every item.
 */
package qa.tab.walkietalkie.ui.screens.admin

object LogItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
