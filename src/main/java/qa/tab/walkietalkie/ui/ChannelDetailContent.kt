/*
 * Renders the channel detail destination for a back stack entry. It passes ChannelDetailScreen the
 * channel id from the route arguments and the signed-in user's id and role from AuthViewModel.
 * Going back pops the stack, and choosing a user launches OpenDirectChannelAction in a scope bound
 * to this composition.
 */
package qa.tab.walkietalkie.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.ui.screens.channel.ChannelDetailScreen
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

@Suppress(
    "UNCHECKED_CAST",
    "USELESS_CAST",
    "INAPPLICABLE_JVM_NAME",
    "UNUSED_ANONYMOUS_PARAMETER"
)
internal class ChannelDetailContent(
    private val authVM: AuthViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // Only a missing arguments bundle stops rendering, since Bundle.getInt returns 0 when the
        // "id" key is absent.
        val id = backStack.arguments?.getInt("id") ?: return
        val currentUser = this.authVM.user.collectAsState().value
        // This scope is cancelled when the content leaves composition, which also cancels any
        // pending direct-channel request.
        val scope = rememberCoroutineScope()
        val navController = this.navController
        ChannelDetailScreen(
            id,
            currentUser?.id ?: 0,
            currentUser?.role ?: "USER",
            {
                navController.popBackStack()
            },
            { targetUserId: Int ->
                scope.launch {
                    OpenDirectChannelAction(targetUserId, navController).run()
                }
            },
        )
    }
}
