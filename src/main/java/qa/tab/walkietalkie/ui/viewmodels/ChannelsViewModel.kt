/*
 * Keeps the joined channel list, a loading flag and an error message as read-only StateFlows for
 * the UI. The list is refetched from the API on each socket new-message and reconnect event, and
 * after a successful channel creation. Each call starts its own coroutine in viewModelScope.
 */
package qa.tab.walkietalkie.ui.viewmodels

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiError
import qa.tab.walkietalkie.data.models.Channel

class ChannelsViewModel : ViewModel() {
    private val api = WalkieTalkieApp.instance.apiClient
    private val socket = WalkieTalkieApp.instance.socket

    private val _joined = MutableStateFlow<List<Channel>>(emptyList())
    val joined: StateFlow<List<Channel>> = _joined.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val appCtx: Context
        get() = WalkieTalkieApp.instance.applicationContext

    init {
        // These collectors run for the life of viewModelScope, so every emission triggers a full
        // reload.
        viewModelScope.launch {
            socket.newMessage.collect { load() }
        }
        viewModelScope.launch {
            socket.reconnected.collect { load() }
        }
    }

    fun load() {
        // Set before launching, so the flag is already true when load() returns.
        _isLoading.value = true
        viewModelScope.launch {
            try {
                val result = api.listChannels()
                // Pinned channels first
                _joined.value = result.joined.sortedByDescending { it.isPinned == true }
                _errorMessage.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _errorMessage.value = e.message
            } catch (e: Exception) {
                // A null message falls back to the class name, e.g. "SocketTimeoutException";
                // longer messages are cut to 120 characters.
                val detail = e.message?.take(120) ?: e.javaClass.simpleName
                Log.e("WTChannels", "listChannels failed", e)
                _errorMessage.value = appCtx.getString(R.string.error_server_connection_detail, detail)
            } finally {
                // Cleared on success and on every failure.
                _isLoading.value = false
            }
        }
    }

    fun create(name: String, description: String, type: String, pin: String) {
        viewModelScope.launch {
            try {
                // Blank description or pin is sent as null.
                api.createChannel(
                    name,
                    description.ifBlank { null },
                    type,
                    pin.ifBlank { null },
                )
                // Only reached if creation succeeded; the new channel appears once this reload
                // finishes.
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _errorMessage.value = (e as? ApiError)?.message ?: appCtx.getString(R.string.error_create_channel_failed)
            }
        }
    }
}
