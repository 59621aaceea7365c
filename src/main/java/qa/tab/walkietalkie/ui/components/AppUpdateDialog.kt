/*
 * Shows a dialog that offers a newer app version and, when the main button is tapped, downloads
 * and installs it through AppUpdater. Two remembered values drive the whole UI: isDownloading and
 * error. A tap sets isDownloading, clears any old error and launches AppUpdater.downloadAndInstall
 * in a coroutine. When that call returns or throws, the flag is cleared, and a failure message is
 * stored if it threw. While forced is true or a download is running, every way of closing the
 * dialog is blocked, and the "later" button only exists when forced is false.
 */
package qa.tab.walkietalkie.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.theme.WTColor
import qa.tab.walkietalkie.updater.AppUpdater

@Composable
fun AppUpdateDialog(
    info: AppUpdater.AndroidVersion,
    forced: Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so a running download coroutine is cancelled if the
    // dialog is removed from the screen.
    val scope = rememberCoroutineScope()
    // Both values survive recomposition but reset to false and null if the dialog leaves
    // composition and is shown again.
    var isDownloading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The same rule, !forced && !isDownloading, guards both the dismiss callback and the
    // platform's back-press and outside-tap handling. For example, with forced = false and a
    // download running, all three checks are false, so back press and outside taps are ignored
    // until the download finishes.
    Dialog(
        onDismissRequest = { if (!forced && !isDownloading) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !forced && !isDownloading,
            dismissOnClickOutside = !forced && !isDownloading,
        ),
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(WTColor.background)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Icon
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(WTColor.primary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = WTColor.primary,
                )
            }

            Spacer(Modifier.height(16.dp))

            Text(
                text = stringResource(R.string.update_available),
                color = WTColor.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )

            Spacer(Modifier.height(4.dp))

            Text(
                text = stringResource(
                    R.string.update_version,
                    info.versionName,
                ),
                color = WTColor.textSecondary,
                fontSize = 13.sp,
            )

            // A null, empty or whitespace-only changelog skips both the spacer and the text, so no
            // gap is left in the layout.
            if (!info.changelog.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = info.changelog,
                    modifier = Modifier.fillMaxWidth(),
                    color = WTColor.textPrimary,
                    fontSize = 13.sp,
                )
            }

            if (forced) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.update_forced),
                    color = WTColor.error,
                    fontSize = 12.sp,
                )
            }

            // error is a delegated state property, so a null check does not smart-cast it, which
            // is why the next read uses !!. Only the download coroutine's catch block sets it to a
            // non-null value.
            if (error != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = error!!,
                    color = WTColor.error,
                    fontSize = 12.sp,
                )
            }

            Spacer(Modifier.height(24.dp))

            // The fallback text is resolved here because stringResource can only be called during
            // composition, not inside the click lambda or the coroutine that uses it.
            val downloadFailedMsg = stringResource(R.string.update_download_failed)

            // Download button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(WTColor.primary)
                    .clickable(enabled = !isDownloading) {
                        // Setting the flag before launching disables this clickable and the
                        // "later" button on the next recomposition, which stops a second download
                        // from starting. Clearing error removes an earlier failure message when
                        // the user retries.
                        isDownloading = true
                        error = null
                        scope.launch {
                            try {
                                AppUpdater.downloadAndInstall(context, info)
                            } catch (e: Exception) {
                                // The exception's own message is shown when it has one. An
                                // exception with a null message falls back to the localized
                                // generic text.
                                error = e.message ?: downloadFailedMsg
                            } finally {
                                // This runs after both success and failure, so the buttons and the
                                // dialog's dismiss paths are re-enabled whenever the call ends.
                                isDownloading = false
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The button's label depends only on isDownloading: a small white spinner with the
                // "downloading" text while true, and the "update now" text otherwise.
                if (isDownloading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(R.string.update_downloading),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                } else {
                    Text(
                        stringResource(R.string.update_now),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // A forced update has no second button, so the only action left is to install. When
            // shown, this button calls onDismiss directly but is disabled while a download runs.
            if (!forced) {
                Spacer(Modifier.height(12.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, WTColor.border, RoundedCornerShape(12.dp))
                        .clickable(enabled = !isDownloading) { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.update_later),
                        color = WTColor.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
