/*
 * Adds notifications and suggestion rows to a profile menu; the first opens the system's
 * notification settings for this app's package, the second only calls the caller's callback.
 */
package qa.tab.walkietalkie.ui.screens.main

import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import qa.tab.walkietalkie.R

@Composable
internal fun ColumnScope.ProfileSupportItems(context: Context, onOpenSuggestions: () -> Unit) {
  MenuRow(
    Icons.Filled.Notifications,
    stringResource(R.string.profile_notifications),
    onClick = { openAppNotificationSettings(context) }
  )
  MenuRow(
    Icons.Filled.Lightbulb,
    stringResource(R.string.profile_submit_suggestion),
    onClick = { onOpenSuggestions() }
  )
}

// Failures to open the system settings screen are ignored.
private fun openAppNotificationSettings(context: Context) {
  runCatching {
    // The package extra picks which app's settings open; if no screen handles the intent,
    // startActivity throws and runCatching absorbs it.
    val intent =
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
        Settings.EXTRA_APP_PACKAGE,
        context.packageName
      )
    context.startActivity(intent)
  }
}
