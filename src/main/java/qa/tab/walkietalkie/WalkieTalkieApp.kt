/*
 * Builds the app's shared services once per process in onCreate and exposes them through a static
 * instance. It counts resumed activities to keep a foreground flag. Coroutines on a supervisor
 * scope turn socket events into notifications or live audio playback, skipping events whose userId
 * equals currentUserId. resumeWork refreshes capabilities and, once a user is set, reconnects the
 * socket; registerPushToken forwards a token through apiClient. The class is also Coil's
 * image-loader factory.
 */
package qa.tab.walkietalkie

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import qa.tab.walkietalkie.data.CapabilitiesStore
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.audio.AudioService
import qa.tab.walkietalkie.data.audio.LiveAudioEngine
import qa.tab.walkietalkie.data.call.CallManager
import qa.tab.walkietalkie.data.notifications.WTNotifications
import qa.tab.walkietalkie.data.socket.AppSocket
import qa.tab.walkietalkie.data.store.TokenStore
import qa.tab.walkietalkie.security.BiometricLock
import qa.tab.walkietalkie.services.CallNotifications

/** App-wide singletons. */
class WalkieTalkieApp : Application(), SingletonImageLoader.Factory {

    companion object {
        /**
         * Assigned in onCreate after the crash handler and biometric lock are set up; reading it
         * before then throws UninitializedPropertyAccessException.
         */
        lateinit var instance: WalkieTalkieApp
            private set
    }

    /**
     * All six are set in onCreate, where apiClient needs tokenStore and callManager needs socket,
     * so they must be built in that order.
     */
    lateinit var tokenStore: TokenStore
    lateinit var apiClient: ApiClient
    lateinit var socket: AppSocket
    lateinit var audio: AudioService
    lateinit var liveAudio: LiveAudioEngine
    lateinit var callManager: CallManager

    /**
     * Zero means nobody is signed in, so resumeWork skips the reconnect. It is volatile because
     * the voiceData collector reads it on Dispatchers.IO.
     */
    @Volatile var currentUserId: Int = 0

    /** True when any of our activities is resumed. */
    @Volatile var isForeground: Boolean = false
        private set

    /**
     * Updated only from activity lifecycle callbacks, which run on the main thread.
     */
    private var resumedActivities = 0
    /**
     * With a SupervisorJob, one collector that fails does not cancel the other collectors.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // Crash handler goes in before anything else.
        CrashHandler.install(this)
        BiometricLock.init(this)
        instance = this
        tokenStore = TokenStore(this)
        apiClient = ApiClient(tokenStore)
        socket = AppSocket()
        audio = AudioService(this)
        liveAudio = LiveAudioEngine(this)
        callManager = CallManager(this, socket)

        // osmdroid tile config
        runCatching {
            // runCatching keeps a failure here from stopping startup. The package name becomes the
            // user agent that osmdroid sends with tile requests.
            Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
            Configuration.getInstance().userAgentValue = packageName
        }

        // Notification channels are created before the observers start, so the first notification
        // already has a channel.
        WTNotifications.ensureChannel(this)
        CallNotifications.ensureChannel(this)
        registerForegroundTracking()
        startGlobalNotificationObservers()
    }

    private fun registerForegroundTracking() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // A count is used rather than a flag: with two resumed activities, pausing one leaves
            // the count at 1 and isForeground true.
            override fun onActivityResumed(activity: Activity) { resumedActivities += 1; isForeground = true }
            override fun onActivityPaused(activity: Activity) {
                // Clamping at zero stops a pause with no matching resume from making the count
                // negative.
                resumedActivities = (resumedActivities - 1).coerceAtLeast(0)
                isForeground = resumedActivities > 0
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun startGlobalNotificationObservers() {
        appScope.launch {
            socket.newMessage.collect { msg ->
                // our own messages are skipped
                if (msg.userId == currentUserId) return@collect
                // VOICE, IMAGE and FILE messages show a string resource. Any other type shows the
                // message text, asserted non-null.
                val preview = when (msg.type) {
                    "VOICE" -> getString(R.string.voice_message)
                    "IMAGE" -> getString(R.string.image_message)
                    "FILE" -> getString(R.string.file_message)
                    else -> msg.content
                }!!
                // Passes null in the third argument. When the message carries no user, the
                // fallback_member string is used as the sender name.
                WTNotifications.notifyMessage(this@WalkieTalkieApp, msg.channelId, null, msg.user?.username ?: getString(R.string.fallback_member), preview)
            }
        }
        // Voice-start alerts.
        appScope.launch {
            socket.voiceStart.collect { ev ->
                if (ev.userId == currentUserId) return@collect
                WTNotifications.notifyVoiceStart(this@WalkieTalkieApp, ev.channelId, null, ev.username)
            }
        }
        // Live (streaming) voice-channel playback — buffer-scheduled off-thread.
        appScope.launch(Dispatchers.IO) {
            // Runs on Dispatchers.IO, so scheduling each audio chunk stays off the main thread.
            socket.voiceData.collect { ev ->
                if (ev.userId == currentUserId) return@collect
                liveAudio.scheduleChunk(ev.audioData)
            }
        }
        appScope.launch {
            socket.adminNotification.collect { ev ->
                if (ev.type != "NEW_USER_REGISTERED") return@collect
                WTNotifications.notifyNewRegistration(this@WalkieTalkieApp, ev.username, ev.email, ev.pending)
            }
        }
    }

    /**
     * Brings the session back when the app returns to the front: the server's capabilities, which need no
     * session (so the first resume of a cold start reads them), and the signed-in session's socket. Failures
     * are only logged.
     */
    suspend fun resumeWork() {
        try {
            CapabilitiesStore.refresh()
            // Capabilities are refreshed before this check because they need no session.
            if (currentUserId == 0) return
            socket.reconnectIfNeeded()
        } catch (e: Exception) {
            Log.w("WalkieTalkieApp", "resumeWork failed", e)
        }
    }

    /** Route every Coil network request through OkHttp. */
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(), Uri::class) }
            .build()
}

/** Sends this device's push token to the server; a failure is only logged. */
suspend fun registerPushToken(app: WalkieTalkieApp, token: String) {
    // Reads app.apiClient, so call this only after WalkieTalkieApp.onCreate has run.
    try {
        app.apiClient.sendPushToken(token)
    } catch (e: Exception) {
        Log.w("WalkieTalkieApp", "push token not sent", e)
    }
}
