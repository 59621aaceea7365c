package qa.tab.walkietalkie.ui.screens.auth

/**
 * Internal to this module; ordinals follow declaration order, EMAIL first.
 */
internal enum class ForgotStep { EMAIL, RESET, DONE }
