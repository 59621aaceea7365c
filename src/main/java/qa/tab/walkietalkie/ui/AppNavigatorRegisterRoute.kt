/*
 * Builds the content for the register destination. Back is wired to a plain pop, and the screen
 * receives any invite token already emitted on the activity's pending-invite flow.
 */
package qa.tab.walkietalkie.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.ui.screens.auth.RegisterScreen
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

internal fun AppNavigatorRegisterRoute(
    authVM: AuthViewModel,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    // An invite link opened while signed out fills the invite field.
    RegisterScreen(
        authVM = authVM,
        onBack = remember(navController) { { navController.popBackStack() } },
        prefilledInviteToken = remember { MainActivity.pendingInviteToken.replayCache.lastOrNull() },
    )
}
