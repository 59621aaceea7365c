/*
 * Holds the pending-users admin screen state as StateFlows the UI observes: pending users, a
 * loading flag, the last error message, selectable channels and the ids with a request in flight.
 * load replaces the list once per call, ensureChannelsLoaded fetches channels for the approve
 * choice, and approve or reject call the backend and then drop that user locally. All work runs in
 * viewModelScope, so it is cancelled when the ViewModel is cleared.
 */
package qa.tab.walkietalkie.ui.screens.admin

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.AdminUser
import qa.tab.walkietalkie.data.models.Channel

/**
 * Ekran "Oczekujący" (sama warstwa danych/stanu). Pobiera listę userów ze status
 * pending, umożliwia approve/reject; przy akceptacji opcjonalnie przekazuje backendowi
 * listę kanałów dla usera.
 */
class AdminPendingViewModel : ViewModel() {

    private val api: ApiClient = WalkieTalkieApp.instance.apiClient

    private val _users = MutableStateFlow<List<AdminUser>>(emptyList())
    val users: StateFlow<List<AdminUser>> = _users.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Dostępne kanały (do wyboru przy Approve) — ładowane raz, dopóki lista jest pusta.
    private val _channels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    /**
     * Ids of users with an approve or reject call still running; used to ignore repeated taps and
     * to let the UI disable those rows.
     */
    private val _busyIds = MutableStateFlow<Set<Int>>(emptySet())
    val busyIds: StateFlow<Set<Int>> = _busyIds.asStateFlow()

    private val appCtx: Context get() = WalkieTalkieApp.instance.applicationContext

    /** Jednorazowe załadowanie listy oczekujących; brak automatycznego interwału. */
    fun load() {
        // Both flags are set before launching, so observers see loading and no stale error right
        // away.
        _isLoading.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                _users.value = api.adminListPendingUsers()
            } catch (e: Exception) {
                // Cancellation is rethrown so coroutine cancellation is not reported as a load
                // error.
                if (e is CancellationException) throw e
                _error.value = e.message ?: appCtx.getString(R.string.admin_load_failed)
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun ensureChannelsLoaded() {
        // A failed fetch leaves the list empty, so the next call tries again.
        if (_channels.value.isNotEmpty()) return
        viewModelScope.launch {
            try {
                val resp = api.listChannels()
                // distinctBy keeps the first occurrence, so with joined [1,2] and available [2,3]
                // the result is [1,2,3] and channel 2 comes from joined.
                _channels.value = (resp.joined + resp.available).distinctBy { it.id }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // niekrytyczne — lista kanałów po prostu zostanie pusta
            }
        }
    }

    fun approve(id: Int, channelIds: List<Int> = emptyList()) {
        // A second approve or reject for the same id is ignored until the first finishes.
        if (_busyIds.value.contains(id)) return
        _busyIds.value = _busyIds.value + id
        viewModelScope.launch {
            try {
                api.adminApproveUser(id, channelIds)
                // The user is removed locally instead of reloading the whole list.
                _users.value = _users.value.filterNot { it.id == id }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _error.value = e.message ?: appCtx.getString(R.string.admin_approve_failed)
            } finally {
                // Runs on success, failure and cancellation, so the id never stays busy.
                _busyIds.value = _busyIds.value - id
            }
        }
    }

    fun reject(id: Int) {
        if (_busyIds.value.contains(id)) return
        _busyIds.value = _busyIds.value + id
        viewModelScope.launch {
            try {
                api.adminRejectUser(id)
                _users.value = _users.value.filterNot { it.id == id }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _error.value = e.message ?: appCtx.getString(R.string.admin_reject_failed)
            } finally {
                _busyIds.value = _busyIds.value - id
            }
        }
    }
}
