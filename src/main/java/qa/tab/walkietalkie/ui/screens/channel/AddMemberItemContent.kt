/*
 * Renders one row of a lazy list of users who can be added to a channel, with a round add button,
 * the user's name and optional email, and an avatar. One instance holds the list and the shared
 * state for every row, and invoke is called once per index. A click runs a
 * ChannelDetailAddMemberAction built from that row's user and the shared addingId and
 * errorMessage. While addingId is non-null, every row's button is disabled, and its value picks
 * which row shows a spinner.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.User
import qa.tab.walkietalkie.ui.components.AvatarView
import qa.tab.walkietalkie.ui.theme.WTColor

/**
 * addingId and errorMessage are MutableState holders shared by all rows and the action, so a
 * change made by one add recomposes the whole list.
 */
class AddMemberItemContent(
    private val items: List<User>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val channelId: Int,
    private val onAdded: () -> Unit,
    private val errAddFailed: String,
    private val addingId: MutableState<Int?>,
    private val errorMessage: MutableState<String?>
) {
  /**
   * index must lie within items, because items[index] throws for any other value.
   */
  @Composable
  operator fun invoke(
    lazyItemScope: LazyItemScope,
    index: Int
  ) {
      val user = items[index]
      
      // remember builds the action again only when one of these keys changes; the two state
      // holders are passed in as they are, so their current values are read through them.
      val onClick = remember(user, scope, api, channelId, onAdded, errAddFailed) { ChannelDetailAddMemberAction(user=user, scope=scope, addingId=addingId, errorMessage=errorMessage, api=api, channelId=channelId, onAdded=onAdded, errAddFailed=errAddFailed) }

      Row(
        
        modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(10.dp))
          .background(WTColor.surface)
          .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Plus / spinner
        Box(
          
          modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(WTColor.primary)
            .clickable(enabled = addingId.value == null, onClick = onClick),
          contentAlignment = Alignment.Center
        ) {
          // Example: with addingId = 5, only the row for user 5 shows the spinner, and every row
          // stays disabled until addingId returns to null.
          if (addingId.value == user.id) {
            CircularProgressIndicator(
              
          modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
          } else {
            Icon(Icons.Filled.Add, contentDescription = null,
              
          modifier = Modifier.size(18.dp), tint = Color.White)
          }
        }
        // weight(1f) gives the text whatever width is left between the fixed 36 dp button and the
        // avatar, which pushes the avatar to the row's end.
        Column(
          
          modifier = Modifier.weight(1f),
          horizontalAlignment = Alignment.Start
        ) {
          Text(user.username,
            
          fontSize = 14.sp,
            fontWeight = FontWeight.Bold)
          // The local copy lets the nullable email smart-cast, and no second line is drawn when it
          // is null.
          val email = user.email
          if (email != null) {
            Text(email,
              
          color = WTColor.textSecondary, fontSize = 10.sp)
          }
        }
        AvatarView(user.avatar, user.username,
          
          36.dp, true, status = user.status)
    }
  }
}
