/*
 * Defines a file-private function that returns null for any argument.
 */
package qa.tab.walkietalkie.ui.screens.channel

private val DefaultContentType: (Any?) -> Any? = { null }
