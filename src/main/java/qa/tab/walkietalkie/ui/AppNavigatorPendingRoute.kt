/*
 * Builds the content for the pending-approval destination. It shows the message from the given
 * state, or a string resource when that state is null. Going back first clears the view model's
 * pending message and then returns to login.
 */
package qa.tab.walkietalkie.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.screens.auth.PendingApprovalScreen
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

internal fun AppNavigatorPendingRoute(
    authVM: AuthViewModel,
    navController: NavHostController,
    pendingMessage: State<String?>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    PendingApprovalScreen(
        message = pendingMessage.value ?: stringResource(R.string.error_account_created_pending),
        onBackToLogin = remember(authVM, navController) {
            {
                authVM.clearPendingMessage()
                // Using inclusive = false pops everything above the existing login entry but keeps
                // login itself on the stack.
                navController.popBackStack("login", inclusive = false)
            }
        },
    )
}
