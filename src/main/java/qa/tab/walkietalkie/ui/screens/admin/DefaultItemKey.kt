package qa.tab.walkietalkie.ui.screens.admin

// Default content type for every item: none.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, including a null item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
