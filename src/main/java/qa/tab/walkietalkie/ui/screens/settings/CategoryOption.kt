/*
 * Pairs a category key with the string resource for its label.
 */
package qa.tab.walkietalkie.ui.screens.settings

internal data class CategoryOption(val key: String, val labelRes: Int)
