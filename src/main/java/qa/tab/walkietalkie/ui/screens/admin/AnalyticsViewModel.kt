/*
 * Fetches admin analytics in viewModelScope through the app-wide API client and exposes the result
 * as a read-only StateFlow that stays null until a load succeeds.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.AnalyticsResponse

class AnalyticsViewModel : ViewModel() {
    private val api = WalkieTalkieApp.instance.apiClient

    private val _data = MutableStateFlow<AnalyticsResponse?>(null)
    val data: StateFlow<AnalyticsResponse?> = _data.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Cancellation is rethrown so the coroutine stops; any other exception is dropped
            // silently, so data keeps its previous value.
            try { _data.value = api.adminGetAnalytics() } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        }
    }
}
