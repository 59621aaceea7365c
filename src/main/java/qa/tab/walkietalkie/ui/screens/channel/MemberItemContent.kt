/*
 * Renders one channel member as a narrow column for a lazy list: a circular bordered avatar above
 * a one-line name. The class holds the member list and the viewer's user id, and each invoke looks
 * up the entry at the given index, marking the viewer's own entry with a different ring color and
 * a localized label.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.models.ChannelMember
import qa.tab.walkietalkie.ui.components.AvatarView
import qa.tab.walkietalkie.ui.theme.WTColor

class MemberItemContent(
    private val items: List<ChannelMember>,
    private val currentUserId: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is not checked here, so an index at or past items.size throws from List.get.
        val m = items[index]
        // The 72 dp width fixes each item's footprint in the row and is wider than the 60 dp
        // avatar, leaving the label some room.
        Column(
            modifier = Modifier.width(72.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 60 dp avatar with a border ring (primary for self, online
            // otherwise) and a label below ("You" for self, username otherwise).
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape)
                    .border(
                        2.dp,
                        if (m.userId == currentUserId) WTColor.primary else WTColor.online,
                        CircleShape,
                    )
                    .padding(2.dp),
            ) {
                // The 60 dp box with 2 dp padding on each side leaves a 56 dp content area, so the
                // 54 dp avatar fits inside the 2 dp border ring.
                AvatarView(
                    avatar = m.user.avatar,
                    username = m.user.username,
                    size = 54.dp,
                )
            }
            Spacer(Modifier.height(6.dp))
            // maxLines = 1 keeps long usernames on a single line within the 72 dp column. Self is
            // detected by comparing userId with currentUserId, the same test that picks the ring
            // color.
            Text(
                text = if (m.userId == currentUserId) stringResource(R.string.call_you) else m.user.username,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
