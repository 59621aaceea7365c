package qa.tab.walkietalkie.ui.screens.channel

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
): Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws. A null content type is returned unchanged.
        return contentType(items.get(index))
    }
}
