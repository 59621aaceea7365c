package qa.tab.walkietalkie.ui.screens.admin

/**
 * 어떤 항목에도 null 을 돌려주는 기본 람다.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every input, including null; the argument is ignored.
     */
    override fun invoke(item: Any?): Nothing? = null
}
