/*
 * Builds and posts high-importance notifications for new channel messages, voice activity and
 * admin registration alerts, all on one notification channel. Each public method first makes sure
 * that channel exists. It then hashes a string into a notification ID and wraps a MainActivity
 * Intent in an immutable PendingIntent, using that ID as the request code. Posting goes through
 * the local compat wrapper, which ignores SecurityException. The shared activeChannelId is read by
 * the message and voice methods to suppress alerts for the channel the user is viewing, while
 * registration alerts never check it.
 */
package qa.tab.walkietalkie.data.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.R

object WTNotifications {
    private const val CHANNEL_ID = "walkie_events"

    /** Channel the user is currently in; if it matches, notifications for that channel are skipped */
    @Volatile var activeChannelId: Int? = null

    /**
     * Called at the start of every notify method, so callers need no separate setup step; a
     * channel that already exists is left untouched.
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.notif_channel_desc)
                enableVibration(true)
            }
            nm.createNotificationChannel(ch)
        }
    }

    /** Show a "new message" push for the given channel. Skipped if user is currently in that channel. */
    fun notifyMessage(
        context: Context,
        channelId: Int,
        channelName: String?,
        senderName: String,
        body: String,
    ) {
        // Comparing an Int? with an Int means a null activeChannelId never matches, so every
        // channel notifies while the user is in none.
        if (activeChannelId == channelId) return
        ensureChannel(context)
        // The timestamp gives each message its own ID, so successive messages stack instead of
        // replacing each other. The distinct request code also keeps FLAG_UPDATE_CURRENT from
        // rewriting an earlier PendingIntent's extras.
        val notifId = "msg-$channelId-${System.currentTimeMillis()}".hashCode()
        val pi = PendingIntent.getActivity(
            context, notifId,
            openChannelIntent(context, channelId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(channelName ?: context.getString(R.string.notif_new_message_fallback))
            .setContentText("$senderName: $body")
            .setStyle(NotificationCompat.BigTextStyle().bigText("$senderName\n$body"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setGroup("channel-$channelId")
            .build()
        NotificationManagerCompat(context).notify(notifId, notif)
    }

    /** Show "X is talking" push. */
    fun notifyVoiceStart(
        context: Context,
        channelId: Int,
        channelName: String?,
        speaker: String,
    ) {
        if (activeChannelId == channelId) return
        ensureChannel(context)
        // There is no timestamp here, so the same speaker on the same channel always yields the
        // same ID, and a repeated start replaces the earlier notification.
        val notifId = "voice-$channelId-$speaker".hashCode()
        val pi = PendingIntent.getActivity(
            context, notifId,
            openChannelIntent(context, channelId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Unlike message alerts, this one dismisses itself after 10 seconds through
        // setTimeoutAfter, since it reports only a momentary state.
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_headset)
            .setContentTitle(channelName ?: context.getString(R.string.notif_active_channel_fallback))
            .setContentText(context.getString(R.string.notif_speaker_now, speaker))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setGroup("channel-$channelId")
            .setTimeoutAfter(10_000)
            .build()
        NotificationManagerCompat(context).notify(notifId, notif)
    }

    /**
     * Admin-facing heads-up about a new registration, either still pending
     * approval or already a user. Tapping opens MainActivity with `openAdmin`
     * and `adminTab` extras selecting the matching tab.
     */
    fun notifyNewRegistration(
        context: Context,
        username: String,
        email: String,
        pending: Boolean,
    ) {
        ensureChannel(context)
        // Hashing the email plus the current time keeps separate registration alerts from
        // overwriting each other, even for the same address.
        val notifId = "new-user-$email-${System.currentTimeMillis()}".hashCode()
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("openAdmin", true)
            // The "pending" or "users" string selects the admin tab, mirroring the title and body
            // choice below.
            putExtra("adminTab", if (pending) "pending" else "users")
        }
        val pi = PendingIntent.getActivity(
            context, notifId, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = if (pending) {
            context.getString(R.string.notif_new_registration_pending)
        } else {
            context.getString(R.string.notif_new_registration)
        }
        val body = if (pending) {
            context.getString(R.string.notif_needs_approval, username, email)
        } else {
            context.getString(R.string.notif_user_email, username, email)
        }
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setGroup("admin-new-user")
            .build()
        NotificationManagerCompat(context).notify(notifId, notif)
    }

    /**
     * CLEAR_TOP with SINGLE_TOP routes the tap to an existing MainActivity on top of the task
     * rather than stacking a new one. The channelId extra tells it which channel to open.
     */
    private fun openChannelIntent(context: Context, channelId: Int): Intent {
        return Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("channelId", channelId)
        }
    }
}
