/*
 * Asks the API client to open a direct channel with the target user, then navigates to it and pops
 * the back stack down to tabs. Any failure other than cancellation is reported in a short toast
 * instead of being thrown.
 */
package qa.tab.walkietalkie.ui

import android.widget.Toast
import androidx.navigation.NavHostController
import java.util.concurrent.CancellationException
import qa.tab.walkietalkie.R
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
            this.navController.navigate("channel/${channel.id}") {
                popUpTo("tabs") {
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the launching scope ends the call. Other failures are
            // shown.
            throw e
        } catch (e: Exception) {
            val app = WalkieTalkieApp.instance
            // Shows the exception message when present, or else the server-connection string
            // resource, and uses the application instance as the Toast context.
            Toast.makeText(app, e.message ?: app.getString(R.string.error_server_connection), Toast.LENGTH_SHORT).show()
        }
    }
}
