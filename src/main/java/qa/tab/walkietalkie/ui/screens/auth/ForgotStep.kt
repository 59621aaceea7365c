package qa.tab.walkietalkie.ui.screens.auth

/**
 * Private to this file; ordinals follow declaration order, EMAIL first.
 */
private enum class ForgotStep { EMAIL, RESET, DONE }
