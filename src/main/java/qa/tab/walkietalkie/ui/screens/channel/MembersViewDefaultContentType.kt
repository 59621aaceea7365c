/*
 * Content-type function that returns null for every item, whatever is passed.
 */
package qa.tab.walkietalkie.ui.screens.channel

object MembersViewDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
