/*
 * Turns a list index into an item key by applying the per-user key lambda to items[index].
 */
package qa.tab.walkietalkie.ui.screens.channel

import qa.tab.walkietalkie.data.models.User

private class ChannelDetailItemKey(
    private val key: (User) -> Int,
    private val items: List<User>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
