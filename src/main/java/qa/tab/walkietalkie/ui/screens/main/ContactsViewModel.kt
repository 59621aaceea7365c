/*
 * Keeps the contacts list, user search results, a loading flag and the last load error as
 * read-only state flows, each backed by a private mutable flow that coroutines in the view model
 * scope update. loadContacts fetches the full list. addContact and removeContact call the API and
 * then always reload through loadContacts, so the shown list comes from the server even when the
 * change failed. Search is separate and never touches the contacts list, the loading flag or the
 * error.
 */
package qa.tab.walkietalkie.ui.screens.main

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.User

class ContactsViewModel : ViewModel() {
    private val api: ApiClient = WalkieTalkieApp.instance.apiClient

    private val _contacts = MutableStateFlow<List<User>>(emptyList())
    val contacts: StateFlow<List<User>> = _contacts.asStateFlow()

    private val _searchResults = MutableStateFlow<List<User>>(emptyList())
    val searchResults: StateFlow<List<User>> = _searchResults.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Clears the old error before fetching. On failure the previous contacts stay, and the error
     * holds the exception message, or a fixed text if that message is null. The finally block
     * resets loading on success, failure and cancellation.
     */
    fun loadContacts() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                _contacts.value = api.listContacts()
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "load failed"
                Log.w("Contacts", "loadContacts failed", e)
            } finally { _isLoading.value = false }
        }
    }

    private var searchJob: Job? = null

    fun search(q: String) {
        // A newer query cancels the running search, so an older reply never replaces newer results.
        searchJob?.cancel()
        // An empty or whitespace-only query clears the results without calling the API. The cancel
        // above still stops any pending search.
        if (q.isBlank()) { _searchResults.value = emptyList(); return }
        searchJob = viewModelScope.launch {
            // Search failures are only logged; previous results stay.
            try {
                _searchResults.value = api.searchUsers(q)
            } catch (e: Exception) {
                Log.w("Contacts", "search failed", e)
            }
        }
    }

    fun addContact(user: User) {
        viewModelScope.launch {
            runCatching { api.addContact(user.id) }
                .onFailure { e -> Log.w("Contacts", "addContact failed", e) }
            loadContacts()
        }
    }

    fun removeContact(user: User) {
        viewModelScope.launch {
            runCatching { api.removeContact(user.id) }
                .onFailure { e -> Log.w("Contacts", "removeContact failed", e) }
            loadContacts()
        }
    }
}
