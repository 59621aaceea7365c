package qa.tab.walkietalkie.ui.screens.channel

// Default per-item lambda that yields null for every item
private object ChannelDetailNullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, null included, gets null.
     */
    override fun invoke(item: Any?) = null
}
