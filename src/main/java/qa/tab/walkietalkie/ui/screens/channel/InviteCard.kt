/*
 * Renders one channel invite as a row and builds the copy and revoke callbacks for it. The card
 * holds no state of its own: it shows the token, a usage line and an expiry line, then a copy
 * button and either a revoke button or a spinner, chosen by deletingNow. Each action builder
 * returns a lambda that captures its arguments and later forwards them to copyInviteLink or
 * deleteInviteClick. The caller owns the deletingId, errorMessage and invites states that
 * deleteInviteAction passes along.
 */
package qa.tab.walkietalkie.ui.screens.channel

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.ChannelInvite
import qa.tab.walkietalkie.ui.theme.WTColor

/** One invite link: its code, uses and expiry, with copy and revoke. */
@Composable
internal fun InviteCard(invite: ChannelInvite, deletingNow: Boolean, onCopy: () -> Unit, onDelete: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(WTColor.surfaceAlt, RoundedCornerShape(12.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the icon buttons leave, which keeps the
        // buttons at the trailing end.
        Column(modifier = Modifier.weight(1f)) {
            Text(invite.token, color = WTColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // A null maxUses means there is no limit, so only usedCount is shown; for example,
            // usedCount 3 with maxUses 10 uses the with-max string filled with 3 and 10.
            Text(
                invite.maxUses?.let { stringResource(R.string.invite_uses_with_max, invite.usedCount, it) }
                    ?: stringResource(R.string.invite_uses, invite.usedCount),
                color = WTColor.textSecondary,
                fontSize = 11.sp,
            )
            // take(10) keeps only the first ten characters of expiresAt, and a null expiry shows
            // the permanent label instead.
            Text(
                invite.expiresAt?.let { stringResource(R.string.invite_expires, it.take(10)) } ?: stringResource(R.string.invite_expiry_permanent),
                color = WTColor.textSecondary,
                fontSize = 11.sp,
            )
        }
        IconButton(onClick = onCopy) { Icon(Icons.Filled.ContentCopy, contentDescription = stringResource(R.string.invite_copy_link), tint = WTColor.primary) }
        // While deletingNow is true, a spinner takes the place of the revoke button, so the button
        // cannot be pressed again until the caller clears the flag.
        if (deletingNow) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = WTColor.error, strokeWidth = 2.dp)
        } else {
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.invite_delete), tint = WTColor.error) }
        }
    }
}

/** The copy button's action: [copyInviteLink] for this invite. */
internal fun copyInviteLinkAction(invite: ChannelInvite, context: Context, linkCopiedMsg: String): () -> Unit =
    { copyInviteLink(invite, context, linkCopiedMsg) }

/** The revoke button's action: [deleteInviteClick] for this invite. */
internal fun deleteInviteAction(
    invite: ChannelInvite,
    scope: CoroutineScope,
    deletingId: MutableState<Int?>,
    errorMessage: MutableState<String?>,
    api: ApiClient,
    channelId: Int,
    deleteFailedMsg: String,
    invites: MutableState<List<ChannelInvite>>,
): () -> Unit = { deleteInviteClick(scope, api, channelId, invite, deleteFailedMsg, invites, errorMessage, deletingId) }
