/*
 * Pin callback for a channel card: each invoke launches its own coroutine in the given scope, so
 * repeated taps start separate pin requests.
 */
package qa.tab.walkietalkie.ui.screens.main

import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.Channel
import qa.tab.walkietalkie.ui.viewmodels.ChannelsViewModel

internal class PinChannelAction(
    private val scope: CoroutineScope,
    private val channel: Channel,
    private val vm: ChannelsViewModel
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // Pins the channel on the server, then reloads the list; a failure is shown.
            try {
                WalkieTalkieApp.instance.apiClient.pinChannel(channel.id)
                vm.load()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the coroutine instead of showing an
                // error toast.
                throw e
            } catch (e: Exception) {
                val app = WalkieTalkieApp.instance
                // Uses the server-connection string when the exception has no message.
                Toast.makeText(app, e.message ?: app.getString(R.string.error_server_connection), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
