/*
 * Backs the recordings screen: load() fetches recordings from the shared API client in
 * viewModelScope and publishes them with loading and error state. Playback goes through the
 * app-wide audio player, whose playing id is passed through unchanged. Deleting calls the API and
 * then reloads the whole list instead of editing it locally.
 */
package qa.tab.walkietalkie.ui.screens.recordings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.resolveUrl
import qa.tab.walkietalkie.data.models.Recording

class RecordingsViewModel : ViewModel() {
    private val api = WalkieTalkieApp.instance.apiClient
    private val audio = WalkieTalkieApp.instance.audio

    private val _recordings = MutableStateFlow<List<Recording>>(emptyList())
    val recordings: StateFlow<List<Recording>> = _recordings.asStateFlow()

    /**
     * Shared with the audio player, so it also reflects playback started or stopped outside this
     * screen.
     */
    val playingId: StateFlow<Int?> = audio.currentlyPlayingId

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun load() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                _recordings.value = api.listRecordings()
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "load failed"
                Log.w("Recordings", "load failed", e)
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun toggle(recording: Recording) {
        // If the file path resolves to no URL, the tap does nothing. Otherwise a tap on the
        // recording that is playing stops it, and a tap on any other recording starts it.
        val url = resolveUrl(recording.filePath) ?: return
        if (audio.currentlyPlayingId.value == recording.id) audio.stopPlayback()
        else audio.play(url, recording.id)
    }

    fun delete(recording: Recording) {
        viewModelScope.launch {
            // A failed delete leaves the list unchanged and shows its error.
            try {
                api.deleteRecording(recording.id)
                load()
            } catch (e: Exception) {
                // Falls back to a localized message, unlike load(), which uses a fixed text.
                _errorMessage.value = e.message ?: WalkieTalkieApp.instance.getString(R.string.error_delete_failed)
            }
        }
    }
}
