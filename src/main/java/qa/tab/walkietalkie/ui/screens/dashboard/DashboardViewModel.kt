/*
 * Fetches the dashboard through the app-wide API client and exposes the result, a loading flag and
 * an error message as read-only state flows. Each load call resets the error and sets loading
 * before the request launches.
 */
package qa.tab.walkietalkie.ui.screens.dashboard

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.DashboardResponse

class DashboardViewModel : ViewModel() {
    private val api: ApiClient = WalkieTalkieApp.instance.apiClient

    private val _data = MutableStateFlow<DashboardResponse?>(null)
    val data: StateFlow<DashboardResponse?> = _data.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun load() {
        // Set before the coroutine starts, so collectors see loading and no stale error
        // immediately; a previous result in data is kept.
        _isLoading.value = true
        _errorMessage.value = null

        viewModelScope.launch {
            try {
                _data.value = api.getDashboard()
            } catch (e: Exception) {
                // The fixed fallback text means a failure never leaves errorMessage null.
                _errorMessage.value = e.message ?: "load failed"
                Log.w("Dashboard", "load failed", e)
            } finally {
                // Runs after both success and failure, so loading cannot stay stuck on.
                _isLoading.value = false
            }
        }
    }
}
