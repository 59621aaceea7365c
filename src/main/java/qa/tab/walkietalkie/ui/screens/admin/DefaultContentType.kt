package qa.tab.walkietalkie.ui.screens.admin

// Every item shares the same (null) content type
object DefaultContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so item values never change the type.
     */
    override fun invoke(item: Any?): Any? = null
}
