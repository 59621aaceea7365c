package qa.tab.walkietalkie.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.notifications.NotificationManagerCompat

/** The incoming-call notification: tapping it opens the call in MainActivity, its decline action refuses it. */
object CallNotifications {
    private const val CHANNEL_ID = "walkie_calls"
    private const val NOTIFICATION_ID = 4242
    private const val ACTION_DECLINE = "qa.tab.walkietalkie.DECLINE_CALL"

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.dcall_notif_channel), NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = context.getString(R.string.dcall_notif_channel_desc) },
            )
        }
    }

    fun showIncomingCall(context: Context, callId: String, callerName: String, callerId: Int, video: Boolean) {
        ensureChannel(context)
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("incoming_call_id", callId)
            putExtra("incoming_caller_name", callerName)
            putExtra("incoming_caller_id", callerId)
            putExtra("incoming_video", video)
        }
        val openPi = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val decline = Intent(context, DeclineReceiver::class.java).setAction(ACTION_DECLINE).putExtra("callId", callId)
        val declinePi = PendingIntent.getBroadcast(context, 1, decline, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(callerName)
            .setContentText(context.getString(if (video) R.string.dcall_incoming_video else R.string.dcall_incoming_audio))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(openPi)
            .setFullScreenIntent(openPi, true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.dcall_decline), declinePi)
            .addAction(android.R.drawable.sym_action_call, context.getString(R.string.dcall_accept), openPi)
            .build()
        NotificationManagerCompat(context).notify(NOTIFICATION_ID, notif)
    }

    fun cancel(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
    }

    /** The notification's decline action. */
    class DeclineReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val callId = intent.getStringExtra("callId") ?: return
            cancel(context)
            WalkieTalkieApp.instance.callManager.declineFromNotification(callId)
        }
    }
}
