/*
 * Names the four states of a save: idle, saving, saved, failed.
 */
package qa.tab.walkietalkie.ui.screens.channel

internal enum class SaveStatus { Idle, Saving, Saved, Failed }
