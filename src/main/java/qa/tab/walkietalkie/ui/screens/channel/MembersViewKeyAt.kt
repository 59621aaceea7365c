/*
 * Adapts a per-item key function into an index lookup over a fixed item list.
 */
package qa.tab.walkietalkie.ui.screens.channel

class MembersViewKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
