/*
 * Builds the content lambda for the login destination. A local remembered flag switches between
 * the login screen and the forgot-password screen, instead of using a separate navigation route,
 * so the forgot-password screen adds no back-stack entry.
 */
package qa.tab.walkietalkie.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import qa.tab.walkietalkie.ui.screens.auth.ForgotPasswordScreen
import qa.tab.walkietalkie.ui.screens.auth.LoginScreen
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

// Content of the "login" route; the forgot-password screen takes its place while requested.
internal fun AppNavigatorLoginRoute(
    authVM: AuthViewModel,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val showForgotPassword = remember { mutableStateOf(false) }
    if (showForgotPassword.value) {
        // The flag lives only while this destination stays in composition. The close callback
        // resets it, which brings the login screen back.
        ForgotPasswordScreen(remember { { showForgotPassword.value = false } })
    } else {
        // Each callback is wrapped in remember so recompositions reuse the same lambda instance.
        // Register is the only path here that pushes a real destination.
        LoginScreen(
            authViewModel = authVM,
            onNavigateToRegister = remember(navController) { { navController.navigate("register") } },
            onNavigateToForgotPassword = remember { { showForgotPassword.value = true } },
        )
    }
}
