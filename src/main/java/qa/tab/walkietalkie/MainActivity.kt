/*
 * Hosts the Compose UI and turns incoming intents, picker results, call state and the biometric
 * lock into effects on the rest of the app. Deep-link and notification extras become values on
 * companion shared flows that keep the latest value for any screen that collects later, while
 * incoming-call extras go to the call manager once and are then removed. Each picker stores one
 * callback that its result handler runs and clears. On each resume, a signed-in user (non-zero id)
 * gets the connection service restarted and the push token re-registered, and the biometric prompt
 * reappears while the lock stays on.
 */
package qa.tab.walkietalkie

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.data.LocaleProvider
import qa.tab.walkietalkie.security.BiometricLock
import qa.tab.walkietalkie.services.WalkieConnectionService
import qa.tab.walkietalkie.ui.theme.WalkieTalkieTheme

class MainActivity : FragmentActivity() {

    companion object {
        /**
         * With replay = 1, a collector that subscribes after the emit still receives the last
         * value. The extra buffer of 4 lets tryEmit succeed without suspending while collectors
         * lag.
         */
        val pendingInviteToken = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 4)
        val pendingChannelId   = MutableSharedFlow<Int>(replay = 1, extraBufferCapacity = 4)
        /** The admin section ("pending" or "users") that a new-registration alert opens. */
        val pendingAdminTab    = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 4)
    }
    /**
     * Each picker holds only one pending callback, so a second launch before the result arrives
     * replaces the first callback, and the first is never called.
     */
    private var pendingImageCallback: ((Uri?) -> Unit)? = null
    private var pendingFileCallback:  ((Uri?) -> Unit)? = null
    /**
     * The result handler is empty, so a denied permission is not acted on here.
     */
    private val requestPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()){}
    /**
     * A cancelled pick delivers a null uri to the callback, and the callback is cleared either
     * way.
     */
    private val imagePickLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()) { uri ->
        pendingImageCallback?.invoke(uri); pendingImageCallback = null }
    private val filePickLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()) { uri ->
        pendingFileCallback?.invoke(uri);  pendingFileCallback = null }

    fun launchImagePicker(onResult: (Uri?) -> Unit) {
        pendingImageCallback = onResult
        // If launch throws, runCatching swallows the error and the callback stays stored until the
        // next result from this picker.
        runCatching { imagePickLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }
    fun launchFilePicker(onResult: (Uri?) -> Unit) {
        pendingFileCallback = onResult
        runCatching { filePickLauncher.launch("*/*") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // It runs before super.onCreate so the splash screen is in place before the activity
        // draws.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        requestPermissions.launch(arrayOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        ))

        // These calls cover a cold start from a link or notification; onNewIntent covers an
        // activity that is already running.
        handleDeepLink(intent)
        handleCallIntent(intent)   // traite l'appel entrant si lancé depuis une notif

        setContent {
            // LocaleProvider's context is not the activity, so the activity is handed down as well.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides this, LocalActivity provides this) {
                LocaleProvider {
                    WalkieTalkieTheme {
                        AppSurface(this@MainActivity)
                    }
                }
            }
        }
        // Posting to the decor view defers the prompt until the view's queue runs, after
        // setContent has been set up.
        if (BiometricLock.isLocked.value) window.decorView.post { promptBiometric() }
    }

    /**
     * Pendant un appel actif : affiche l'activité par-dessus l'écran verrouillé,
     * allume l'écran et interdit les captures (FLAG_SECURE). Restaure le
     * comportement normal quand l'appel se termine.
     */
    fun applyCallWindowFlags(inCall: Boolean) {
        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices skip them
        // and only FLAG_SECURE changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            runCatching {
                setShowWhenLocked(inCall)
                setTurnScreenOn(inCall)
            }
        }
        runCatching {
            if (inCall) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    fun promptBiometric() {
        // An error leaves the lock on, so the next onResume prompts again.
        BiometricLock.promptAuth(
            activity  = this,
            onSuccess = { BiometricLock.unlock() },
            onError   = { },   // Bloqué. L'utilisateur réessaie.
        )
    }

    override fun onPause() { super.onPause(); BiometricLock.onEnteredBackground() }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent instead of the launch intent.
        setIntent(intent)
        handleDeepLink(intent)
        handleCallIntent(intent)   // traite l'appel entrant si lancé depuis une notif
    }

    /**
     * Traite un déclenchement depuis une notification d'appel entrant :
     * transmet les extras de l'appel au CallManager.
     */
    private fun handleCallIntent(intent: Intent?) {
        if (intent == null) return
        // An intent without a call id is not a call notification, so nothing happens.
        val callId = intent.getStringExtra("incoming_call_id")         ?: return
        val name   = intent.getStringExtra("incoming_caller_name") ?: ""
        val callerId = intent.getIntExtra("incoming_caller_id", 0)
        val isVideo  = intent.getBooleanExtra("incoming_video", false)
        intent.removeExtra("incoming_call_id")  // Consommé — évite double-traitement
        WalkieTalkieApp.instance.callManager
            .prepareIncomingFromPush(callId, name, callerId, isVideo)
    }

    private fun handleDeepLink(intent: Intent?) {
        if (intent == null) return
        intent.data?.let { uri ->
            if (uri.scheme == "walkietab" && uri.host == "invite")
                uri.pathSegments?.firstOrNull()?.takeIf { it.isNotEmpty() }
                    ?.let { pendingInviteToken.tryEmit(it) }
        }
        // The default of -1 and the check cid > 0 mean that a missing extra, or an id of 0, emits
        // nothing.
        val cid = intent.getIntExtra("channelId", -1)
        if (cid > 0) pendingChannelId.tryEmit(cid)
        // adminTab is read only when openAdmin is true, so a tab extra on its own is ignored.
        if (intent.getBooleanExtra("openAdmin", false))
            intent.getStringExtra("adminTab")?.let { pendingAdminTab.tryEmit(it) }
    }

    override fun onResume() {
        super.onResume()
        val app = WalkieTalkieApp.instance
        // Redémarre le service si l'utilisateur est connecté.
        if (app.currentUserId != 0) WalkieConnectionService.start(this)
        // Launched in lifecycleScope, resumeWork is cancelled when the activity is destroyed.
        lifecycleScope.launch { app.resumeWork() }

        // Ré-enregistre le token FCM à chaque retour au premier plan :
        // il peut changer sans préavis.
        if (app.currentUserId != 0) {
            // The token arrives asynchronously, and registration starts only on success, so a
            // failed fetch skips it until the next resume.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                lifecycleScope.launch { registerPushToken(app, token) }
            }
        }

        // The lock is told about the return first, so the isLocked check below sees the state
        // after time spent in the background.
        BiometricLock.onWillEnterForeground()
        if (BiometricLock.isLocked.value) window.decorView.post { promptBiometric() }
    }
}
