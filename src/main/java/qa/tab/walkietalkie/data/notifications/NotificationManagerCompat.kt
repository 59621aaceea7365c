package qa.tab.walkietalkie.data.notifications

import android.app.Notification
import android.content.Context

/** Thin compat wrapper used by callers; delegates to androidx.core. */
internal class NotificationManagerCompat(private val context: Context) {
    /**
     * A SecurityException, for example when notification permission is missing, drops the
     * notification silently instead of crashing.
     */
    fun notify(id: Int, notification: Notification) {
        try {
            androidx.core.app.NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            // Not permitted to post notifications; ignore
        }
    }
}
