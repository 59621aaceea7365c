package qa.tab.walkietalkie.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.models.InvitePreview
import qa.tab.walkietalkie.ui.theme.WTColor

/**
 * Asks whether to join the channel an invite link leads to: loading while [preview] and [error] are both
 * null, then the error, or the channel and who invited with a join button (progress while [joining]).
 */
@Composable
fun InviteConfirmDialog(
    preview: InvitePreview?,
    error: String?,
    joining: Boolean,
    onDismiss: () -> Unit,
    onJoin: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = WTColor.surface,
        title = {
            Text(
                stringResource(if (error != null) R.string.invite_dialog_error_title else R.string.invite_dialog_title),
                color = WTColor.textPrimary,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            when {
                error != null -> Text(error, color = WTColor.error, fontSize = 14.sp)
                preview == null -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = WTColor.primary, strokeWidth = 2.dp)
                    Text(stringResource(R.string.invite_dialog_loading), color = WTColor.textSecondary)
                }
                else -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.invite_dialog_question, preview.channel.name), color = WTColor.textPrimary, fontSize = 15.sp)
                    Text(stringResource(R.string.invite_dialog_from, preview.createdBy), color = WTColor.textSecondary, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            if (preview != null && error == null) {
                TextButton(onClick = onJoin, enabled = !joining) {
                    if (joining) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = WTColor.primary, strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.invite_dialog_join), color = WTColor.primary, fontWeight = FontWeight.Bold)
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.invite_close), color = WTColor.textSecondary) }
        },
    )
}
