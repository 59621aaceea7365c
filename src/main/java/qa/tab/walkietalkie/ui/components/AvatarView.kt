package qa.tab.walkietalkie.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import qa.tab.walkietalkie.data.api.resolveUrl
import qa.tab.walkietalkie.data.models.initialsOf
import qa.tab.walkietalkie.ui.theme.WTColor

/**
 * A user's round picture, or the initials of [username] when there is none; with [showOnline], a dot for
 * [status] ("online" green, anything else grey).
 */
@Composable
fun AvatarView(
    avatar: String?,
    username: String,
    size: Dp = 40.dp,
    showOnline: Boolean = false,
    status: String? = null,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.size(size)) {
        Box(
            modifier = Modifier.size(size).clip(CircleShape).background(WTColor.primary.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            val url = avatar?.takeIf { it.isNotBlank() }.resolveUrl()
            if (url != null) {
                AsyncImage(model = url, contentDescription = username, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
            } else {
                Text(
                    initialsOf(username),
                    color = WTColor.primary,
                    fontSize = (size.value * 0.38f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        if (showOnline) {
            val dot = size * 0.28f
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(dot)
                    .clip(CircleShape)
                    .background(if (status == "online") WTColor.online else WTColor.Offline)
                    .border(2.dp, WTColor.surface, CircleShape),
            )
        }
    }
}

