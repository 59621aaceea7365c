/*
 * Holds the admin user list, the search text and the last error as state flows, and runs each
 * admin account action through the app's shared API client in viewModelScope. Every change
 * (create, update, delete, ban, unban) calls load() after its server call succeeds, so the list is
 * fetched again with whatever search text is current then. Create and update report their outcome
 * through an onDone callback, while load, delete, ban and unban write the failure text into
 * errorMessage instead. setSearch only stores the text, and the list changes on the next load().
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
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.AdminUser

class AdminUsersViewModel : ViewModel() {
    private val api: ApiClient = WalkieTalkieApp.instance.apiClient

    private val _users = MutableStateFlow<List<AdminUser>>(emptyList())
    val users: StateFlow<List<AdminUser>> = _users.asStateFlow()

    private val _search = MutableStateFlow("")
    val search: StateFlow<String> = _search.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun setSearch(v: String) { _search.value = v }

    fun load() {
        viewModelScope.launch {
            try {
                // A blank query such as "  " is sent as null rather than as whitespace, and the
                // result replaces the whole list.
                _users.value = api.adminListUsers(_search.value.ifBlank { null })
            } catch (e: CancellationException) {
                // On the JVM this is the class coroutines use for cancellation, so rethrowing it
                // lets a cleared viewModelScope stop the job instead of the generic catch below
                // turning it into an error message.
                throw e
            } catch (e: Exception) {
                // e.message can be null, which leaves errorMessage null, the same as when no error
                // happened.
                _errorMessage.value = e.message
            }
        }
    }

    fun create(
        username: String,
        email: String,
        password: String,
        phone: String?,
        role: String,
        onDone: (Boolean, String?) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                api.adminCreateUser(username, email, password, phone, role)
                // load() launches its own coroutine and returns at once, so onDone runs before the
                // refreshed list arrives.
                load()
                onDone(true, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onDone(false, e.message)
            }
        }
    }

    fun update(
        id: Int,
        username: String,
        email: String,
        phone: String?,
        role: String,
        newPassword: String?,
        onDone: (Boolean, String?) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                api.adminUpdateUser(id, username, email, phone, role)
                // The password reset runs only after the profile update succeeds, and a null or ""
                // password skips it. If the reset throws, onDone gets false even though the
                // profile update was already sent.
                if (!newPassword.isNullOrEmpty()) {
                    api.adminResetPassword(id, newPassword)
                }
                load()
                onDone(true, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onDone(false, e.message)
            }
        }
    }

    fun delete(user: AdminUser) {
        viewModelScope.launch {
            try {
                api.adminDeleteUser(user.id)
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    fun ban(user: AdminUser, reason: String?) {
        viewModelScope.launch {
            try {
                api.adminBanAccount(user.id, reason)
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    fun unban(user: AdminUser) {
        viewModelScope.launch {
            try {
                api.adminUnbanAccount(user.id)
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }
}
