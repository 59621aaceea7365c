/*
 * Backs the messages screen with conversation state: load() fetches the conversation list from the
 * app-wide API client inside viewModelScope and publishes it through read-only StateFlows, with
 * isLoading set for the duration of the call. A failed load sets errorMessage and keeps the
 * previous list. The search text is only stored for the UI; load() does not send it.
 */
package qa.tab.walkietalkie.ui.screens.messages

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.Conversation

class MessagesViewModel : ViewModel() {
    private val api = WalkieTalkieApp.instance.apiClient

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    private val _search = MutableStateFlow("")
    val search: StateFlow<String> = _search.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun setSearch(v: String) { _search.value = v }

    fun load() {
        viewModelScope.launch {
            _isLoading.value = true
            // Cleared before each attempt so an earlier failure is not still shown during a retry.
            _errorMessage.value = null
            try {
                _conversations.value = api.listConversations()
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "load failed"
                Log.w("Messages", "load failed", e)
            } finally {
                _isLoading.value = false
            }
        }
    }
}
