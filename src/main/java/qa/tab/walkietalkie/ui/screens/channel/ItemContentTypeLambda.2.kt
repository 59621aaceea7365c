package qa.tab.walkietalkie.ui.screens.channel

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's content type; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
