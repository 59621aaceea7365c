package qa.tab.walkietalkie.ui

import androidx.navigation.NavHostController
import java.util.concurrent.CancellationException
import qa.tab.walkietalkie.WalkieTalkieApp

@Suppress(
    "UNCHECKED_CAST",
    "USELESS_CAST",
    "INAPPLICABLE_JVM_NAME",
    "UNUSED_ANONYMOUS_PARAMETER"
)
internal class OpenDirectChannelAction(
    private val targetUserId: Int,
    private val navController: NavHostController,
) {
    suspend fun run() {
        try {
            val channel = WalkieTalkieApp.instance.apiClient.openDirectChannel(this.targetUserId)
            // Popping to "tabs" removes the channel screen this was opened from, so Back returns
            // to tabs.
            this.navController.navigate("channel/${channel.id}") {
                popUpTo("tabs") {
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the launching scope ends the call. Other failures are
            // dropped.
            throw e
        } catch (e: Exception) {
            // Failure to open the direct channel is silently ignored
        }
    }
}
