/*
 * Builds an invite URL from the invite's token, puts it on the system clipboard as plain text,
 * then shows a short toast with the caller's message.
 */
package qa.tab.walkietalkie.ui.screens.channel

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.widget.Toast
import qa.tab.walkietalkie.data.models.ChannelInvite

internal fun copyInviteLink(invite: ChannelInvite, context: Context, linkCopiedMsg: String) {
    val link = "https://links.example/invite/${invite.token}"
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("invite link", link)
    // On Android 13 and later, the clip is marked sensitive so the system may hide its contents in
    // clipboard previews.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val pb = PersistableBundle()
        pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        clip.description.extras = pb
    }
    cm.setPrimaryClip(clip)
    Toast.makeText(context, linkCopiedMsg, Toast.LENGTH_SHORT).show()
}
