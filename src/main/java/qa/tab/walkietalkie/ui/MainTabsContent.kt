/*
 * Renders the main tabs destination by passing AuthViewModel to MainTabsScreen along with a
 * callback that opens a channel by id.
 */
package qa.tab.walkietalkie.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import qa.tab.walkietalkie.ui.screens.main.MainTabsScreen
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

@Suppress(
    "UNCHECKED_CAST",
    "USELESS_CAST",
    "INAPPLICABLE_JVM_NAME",
    "UNUSED_ANONYMOUS_PARAMETER"
)
internal class MainTabsContent(
    private val authVM: AuthViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val navController = this.navController
        // Unlike ChannelIdCollector and the two actions, this navigation has no popUpTo, so
        // channel/<id> is pushed on top of whatever is already on the stack.
        MainTabsScreen(
            this.authVM,
            { channelId: Int ->
                navController.navigate("channel/$channelId")
            },
        )
    }
}
