/*
 * Loads the admin activity log list through the shared API client and publishes it as a read-only
 * StateFlow for the screen to collect. Each load call starts a new coroutine in viewModelScope,
 * and a failure leaves the list unchanged and shows a short toast.
 */
package qa.tab.walkietalkie.ui.screens.admin

import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.ActivityLog

class LogsViewModel : ViewModel() {
    private val api = WalkieTalkieApp.instance.apiClient

    /**
     * Starts empty, so collectors can render before the first load finishes.
     */
    private val _logs = MutableStateFlow<List<ActivityLog>>(emptyList())
    val logs: StateFlow<List<ActivityLog>> = _logs.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Cancellation is rethrown so the coroutine stops; any other failure is shown and the
            // last list stays.
            try { _logs.value = api.adminGetLogs() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                val app = WalkieTalkieApp.instance
                // Shows the exception message, or the localized fallback when that message is
                // null.
                Toast.makeText(app, e.message ?: app.getString(R.string.admin_load_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
