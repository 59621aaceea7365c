/*
 * Maps a list index to a content type by applying the per-user lambda to items[index].
 */
package qa.tab.walkietalkie.ui.screens.channel

import qa.tab.walkietalkie.data.models.User

private class ChannelDetailItemContentType(
    private val contentType: (User) -> Any?,
    private val items: List<User>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
