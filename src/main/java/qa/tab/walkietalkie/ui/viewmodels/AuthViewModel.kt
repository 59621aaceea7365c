/*
 * Drives the app's sign-in lifecycle and publishes the result as state flows for the UI. A session
 * starts from a stored token (bootstrap), an email and password login, a registration, or an Apple
 * or Google sign-in. Each success stores the token, publishes the user, opens the socket, starts
 * the connection service and then uploads the push token and permission report. Logout and 401/403
 * answers tear these down again. The token store, socket and current user id are shared through
 * the application object, so they stay in step with the flows here.
 */
package qa.tab.walkietalkie.ui.viewmodels

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.api.ApiError
import qa.tab.walkietalkie.data.auth.SocialAuth
import qa.tab.walkietalkie.data.models.User
import qa.tab.walkietalkie.services.WalkieConnectionService
import qa.tab.walkietalkie.ui.AuthState

class AuthViewModel : ViewModel() {
    private val app = WalkieTalkieApp.instance
    private val api = app.apiClient
    private val tokenStore = app.tokenStore
    private val socket = app.socket

    /**
     * Stays Loading until bootstrap decides, so the UI can wait instead of showing the login
     * screen too early.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    /**
     * One busy flag is shared by login, register and both social sign-ins, so a second request
     * started meanwhile will clear it when the first finishes.
     */
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Kept apart from errorMessage so that an account awaiting approval after registration is
     * shown as information, not as a failure.
     */
    private val _pendingMessage = MutableStateFlow<String?>(null)
    val pendingMessage: StateFlow<String?> = _pendingMessage.asStateFlow()

    fun bootstrap() {
        viewModelScope.launch {
            val token = tokenStore.getToken()
            // With no stored token there is nothing to check on the server, so the user goes
            // straight to the login screen.
            if (token.isNullOrEmpty()) {
                _authState.value = AuthState.Unauthenticated
                return@launch
            }
            try {
                // The token counts as valid only if the server returns the current user with it;
                // the socket and service start only after that.
                val user = api.me()
                _user.value = user
                app.currentUserId = user.id
                _authState.value = AuthState.Authenticated
                socket.connect(token)
                WalkieConnectionService.start(app)
                registerFCMToken()
                reportPermissions()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                // Only 401 or 403 throw the token away. Other API errors keep it, so the next
                // launch can try again.
                if (e.statusCode == 401 || e.statusCode == 403) {
                    tokenStore.clear()
                    socket.logout()
                    WalkieConnectionService.stop(app)
                }
                _errorMessage.value = e.message
                _authState.value = AuthState.Unauthenticated
            } catch (e: Exception) {
                Log.e("WTAuth", "bootstrap failed", e)
                // Keeps the error text short; for example, a 300-character message shows only its
                // first 120 characters, and an exception with no message shows its class name.
                val detail = e.message?.take(120) ?: e.javaClass.simpleName
                _errorMessage.value = appCtx.getString(R.string.error_server_connection_detail, detail)
                _authState.value = AuthState.Unauthenticated
            }
        }
    }

    /**
     * Read anew on each use from the application object, so the view model never holds an Activity
     * context.
     */
    private val appCtx: Context get() = app.applicationContext

    /** Reporte les permissions runtime au backend. Best-effort. */
    fun reportPermissions() {
        viewModelScope.launch {
            try {
                val ctx = appCtx
                val notif = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
                val micOk = ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                val locOk = ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                val camOk = ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                val pai = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                // On API 28 and above the long version code is used. The app version then reads as
                // "versionName (code)", for example "2.1 (57)".
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pai.longVersionCode else @Suppress("DEPRECATION") pai.versionCode.toLong()
                api.sendPermissions(
                    ApiClient.PermissionsBody(
                        notifications = notif, microphone = micOk,
                        location = locOk, camera = camOk,
                        platform = "android",
                        osVersion = "Android ${Build.VERSION.RELEASE}",
                        appVersion = "${pai.versionName} ($versionCode)"
                    )
                )
                Log.i("WTAuth", "permissions reported")
            } catch (e: Exception) { Log.w("WTAuth", "permissions report failed: ${e.message}") }
        }
    }

    /** Réenregistre le token FCM si l'utilisateur est authentifié. */
    fun refreshPushTokenIfNeeded() {
        // Does nothing when signed out, so a token refresh never sends a push token without a
        // session.
        if (_authState.value == AuthState.Authenticated) registerFCMToken()
    }

    private fun registerFCMToken() {
        viewModelScope.launch {
            try {
                // The token comes back as a Task callback rather than a suspend result, so the
                // upload needs its own coroutine inside the success listener. The outer try only
                // covers exceptions thrown while setting up the listeners.
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { fcmToken ->
                        viewModelScope.launch {
                            try {
                                api.sendPushToken(fcmToken)
                                Log.i("WTAuth", "FCM token uploaded")
                            } catch (e: Exception) {
                                Log.w("WTAuth", "FCM upload failed: ${e.message}")
                            }
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.w("WTAuth", "FCM fetch failed: ${e.message}")
                    }
            } catch (e: Exception) {
                Log.w("WTAuth", "registerFCMToken exception: ${e.message}")
            }
        }
    }

    fun login(email: String, password: String, activity: Activity? = null, onSuccess: () -> Unit = {}) {
        _isBusy.value = true
        _errorMessage.value = null
        viewModelScope.launch {
            try {
                val response = api.login(email, password)
                val user = response.user
                val rawToken = response.token
                // A pending flag, an empty token or a missing user all mean that no session can
                // start. The message from the server is shown, or a default "awaiting approval"
                // text, and nothing is stored.
                if (response.pending == true || rawToken.isNullOrEmpty() || user == null) {
                    _errorMessage.value = response.message ?: appCtx.getString(R.string.error_account_pending_approval)
                    _authState.value = AuthState.Unauthenticated
                } else {
                    tokenStore.setToken(rawToken)
                    _user.value = user
                    app.currentUserId = user.id
                    // Mémorise le dernier identifiant
                    appCtx.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit()
                        .putString("last_email", email).putString("last_username", user.username).apply()
                    // Enregistre les identifiants dans le gestionnaire de mots de passe
                    try {
                        // Saving to the password manager needs an Activity. Any throwable is
                        // caught, so a declined or unsupported save never fails a login that has
                        // already succeeded.
                        if (activity != null) {
                            val credMgr = CredentialManager.create(appCtx)
                            credMgr.createCredential(activity, CreatePasswordRequest(email, password))
                        }
                    } catch (e: Throwable) { Log.i("WTAuth", "save credential skipped: ${e.message}") }
                    // The socket is connected with the fresh token before the state flips to
                    // Authenticated, so screens that react to the state find the connection
                    // already started.
                    socket.connect(rawToken)
                    WalkieConnectionService.start(app)
                    _authState.value = AuthState.Authenticated
                    registerFCMToken()
                    reportPermissions()
                    onSuccess()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                // API errors leave authState as it is; only the message is shown.
                _errorMessage.value = e.message
            } catch (e: Exception) {
                Log.e("WTAuth", "login failed", e)
                val detail = e.message?.take(120) ?: e.javaClass.simpleName
                _errorMessage.value = appCtx.getString(R.string.error_server_connection_detail, detail)
            } finally {
                _isBusy.value = false
            }
        }
    }

    /** Finalise la connexion après un OAuth (Apple / Google) qui a déjà obtenu token + user. */
    fun applyOAuthResult(token: String, user: User, onSuccess: () -> Unit = {}) {
        // There is no try here, and isBusy is not touched. The callers launch this, and it then
        // runs in its own coroutine.
        viewModelScope.launch {
            tokenStore.setToken(token)
            _user.value = user
            app.currentUserId = user.id
            val email = user.email
            // Without an email the saved keys keep whatever values an earlier login stored.
            if (email != null) {
                appCtx.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit()
                    .putString("last_email", email).putString("last_username", user.username).apply()
            }
            socket.connect(token)
            WalkieConnectionService.start(app)
            _authState.value = AuthState.Authenticated
            registerFCMToken()
            reportPermissions()
            onSuccess()
        }
    }

    fun loginWithApple(activity: Activity, onSuccess: () -> Unit = {}) {
        _isBusy.value = true
        _errorMessage.value = null
        viewModelScope.launch {
            try {
                val (token, user) = SocialAuth.signInWithApple(activity)
                // applyOAuthResult only launches its work, so this call returns at once and the
                // finally below clears isBusy while the session setup is still running.
                applyOAuthResult(token, user, onSuccess)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _errorMessage.value = e.message
            } catch (e: Exception) {
                Log.e("WTAuth", "apple login failed", e)
                val detail = e.message?.take(120) ?: e.javaClass.simpleName
                _errorMessage.value = appCtx.getString(R.string.error_server_connection_detail, detail)
            } finally { _isBusy.value = false }
        }
    }

    fun loginWithGoogle(activity: Activity, onSuccess: () -> Unit = {}) {
        _isBusy.value = true
        _errorMessage.value = null
        viewModelScope.launch {
            try {
                val (token, user) = SocialAuth.signInWithGoogle(activity)
                applyOAuthResult(token, user, onSuccess)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _errorMessage.value = e.message
            } catch (e: Exception) {
                Log.e("WTAuth", "google login failed", e)
                val detail = e.message?.take(120) ?: e.javaClass.simpleName
                _errorMessage.value = appCtx.getString(R.string.error_server_connection_detail, detail)
            } finally { _isBusy.value = false }
        }
    }

    fun clearPendingMessage() { _pendingMessage.value = null }

    fun register(
        username: String,
        email: String,
        password: String,
        phone: String?,
        inviteToken: String? = null,
        onSuccess: () -> Unit = {}
    ) {
        _isBusy.value = true
        _errorMessage.value = null
        viewModelScope.launch {
            try {
                val response = api.register(username, email, password, phone, inviteToken)
                val rawToken = response.token
                // Unlike login, a missing user does not stop the session here. Only a pending flag
                // or an empty token does.
                if (response.pending == true || rawToken.isNullOrEmpty()) {
                    _pendingMessage.value = response.message ?: appCtx.getString(R.string.error_account_created_pending)
                    _authState.value = AuthState.Unauthenticated
                } else {
                    tokenStore.setToken(rawToken)
                    _user.value = response.user
                    // Without a user in the response the id becomes 0, the same value logout uses
                    // for "no user".
                    app.currentUserId = response.user?.id ?: 0
                    socket.connect(rawToken)
                    WalkieConnectionService.start(app)
                    // The invite that made the account is used up: its link does not ask to join again.
                    if (inviteToken != null) MainActivity.pendingInviteToken.resetReplayCache()
                    _authState.value = AuthState.Authenticated
                    registerFCMToken()
                    reportPermissions()
                    onSuccess()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                _errorMessage.value = e.message
            } catch (e: Exception) {
                // Unlike login, no exception detail is added to this message.
                _errorMessage.value = appCtx.getString(R.string.error_server_connection)
            } finally {
                _isBusy.value = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // A failed server logout is ignored, so local sign-out always goes ahead, even when
            // offline.
            try { api.logout() } catch (_: Exception) {}
            // The socket is closed and the service stopped before the token is cleared, so neither
            // can reconnect with a token that is about to disappear.
            socket.logout()
            WalkieConnectionService.stop(app)
            tokenStore.clear()
            appCtx.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit()
                .remove("last_email").remove("last_username").apply()
            _user.value = null
            app.currentUserId = 0
            _authState.value = AuthState.Unauthenticated
        }
    }

    fun clearError() { _errorMessage.value = null }

    /**
     * Replaces only the published user; app.currentUserId is left unchanged.
     */
    fun updateUser(updated: User) { _user.value = updated }
}
