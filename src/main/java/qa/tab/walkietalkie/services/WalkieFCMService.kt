/*
 * Turns Firebase Cloud Messaging events into app actions: new tokens are uploaded in the
 * background, and incoming messages become call or message notifications unless they belong to the
 * channel currently marked active.
 */
package qa.tab.walkietalkie.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.notifications.WTNotifications

class WalkieFCMService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling later uploads, and the IO dispatcher
     * keeps network work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        scope.launch {
            try {
                WalkieTalkieApp.instance.apiClient.sendPushToken(token)
            } catch (e: Exception) {
                // Token upload failures are ignored
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        val type = data["type"].orEmpty()
        val channelId = data["channelId"]?.toIntOrNull()
        // A missing or non-numeric channelId is null here, so it never suppresses the
        // notification.
        if (channelId != null && channelId == WTNotifications.activeChannelId) return
        // The title comes from the notification payload first, then the data map, then a string
        // resource.
        val title = message.notification?.title ?: data["title"] ?: getString(R.string.fcm_fallback_title)
        val body = message.notification?.body ?: data["body"].orEmpty()
        when (type) {
            "incoming_call" -> {
                val callId = data["callId"].orEmpty()
                // Calls without a callId show nothing.
                if (callId.isNotEmpty()) {
                    CallNotifications.showIncomingCall(
                        this,
                        callId,
                        data["callerName"].orEmpty().ifEmpty { title },
                        data["callerId"]?.toIntOrNull() ?: 0,
                        data["video"] == "true"
                    )
                }
            }
            "voice_start" -> WTNotifications.notifyVoiceStart(this, channelId ?: 0, null, title)
            "new_message" -> WTNotifications.notifyMessage(this, channelId ?: 0, null, title, body)
            else -> if (body.isNotEmpty()) {
                // Unknown types notify only when there is body text; a missing channelId becomes
                // 0.
                WTNotifications.notifyMessage(this, channelId ?: 0, null, title, body)
            }
        }
    }
}
