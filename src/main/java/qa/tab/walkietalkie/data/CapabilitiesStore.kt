/*
 * Holds the server's capabilities in one process-wide state flow, which starts from a default
 * value and changes only when refresh is called.
 */
package qa.tab.walkietalkie.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiClient

/**
 * Process-wide store of server capabilities, refreshed from the API client.
 */
object CapabilitiesStore {
    private val _state = MutableStateFlow(ApiClient.ServerCapabilities())
    val state: StateFlow<ApiClient.ServerCapabilities> = _state.asStateFlow()

    val transcription: Boolean get() = _state.value.transcription

    suspend fun refresh() {
        // Replaces the whole value; if the fetch throws, the previous capabilities stay in place.
        _state.value = WalkieTalkieApp.instance.apiClient.fetchCapabilities()
    }
}
