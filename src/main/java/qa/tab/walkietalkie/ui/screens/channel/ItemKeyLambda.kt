package qa.tab.walkietalkie.ui.screens.channel

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
): Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException before key is called.
        return key(items.get(index))
    }
}
