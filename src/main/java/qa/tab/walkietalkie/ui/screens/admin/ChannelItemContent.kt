/*
 * Draws one row of a lazy channel list: a checkbox, the channel's name and an optional
 * description, tinted when the channel's id is in the shared selection set. A tap anywhere on the
 * row runs a ChannelToggleAction, which replaces the set, and every row that reads the set
 * recomposes. The checkbox takes no input of its own, so its state always follows the set.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.data.models.Channel
import qa.tab.walkietalkie.ui.theme.WTColor

// One selectable channel row in the approve dialog.
@Composable
fun LazyItemScope.ChannelItemContent(
    items: List<Channel>,
    selected: MutableState<Set<Int>>,
    index: Int,
) {
    // The index must be within items, or this lookup throws.
    val channel = items[index]
    // Membership is checked by id, so two channels sharing an id are selected or cleared together.
    val isSelected = channel.id in selected.value
    val onToggle =
        remember(isSelected, channel) {
            ChannelToggleAction(
                isSelected,
                channel,
                selected,
            )
        }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (isSelected) {
                        // A selected row gets a 12% opacity primary background and a primary
                        // border. Other rows use the neutral surface and border colors.
                        WTColor.primary
                            .copy(alpha = 0.12f)
                    } else {
                        WTColor.surfaceAlt
                    },
                )
                .border(
                    1.dp,
                    if (isSelected) {
                        WTColor.primary
                    } else {
                        WTColor.border
                    },
                    RoundedCornerShape(10.dp),
                )
                .clickable(onClick = onToggle)
                .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With onCheckedChange set to null, the checkbox only displays state, and taps on it reach
        // the row's clickable modifier.
        Checkbox(
            checked = isSelected,
            onCheckedChange = null,
            colors =
                CheckboxDefaults.colors(
                    checkedColor = WTColor.primary,
                ),
        )
        // weight(1f) gives the text column all the width left after the checkbox.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                Text(
                    text = channel.name,
                    color = WTColor.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier,
                    maxLines = Int.MAX_VALUE,
                    overflow = TextOverflow.Clip,
                )
                if (!channel.description.isNullOrBlank()) {
                    // Drawn only when the description has visible characters, and cut to a single
                    // line.
                    Text(
                        channel.description,
                        color = WTColor.textSecondary,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
            },
        )
    }
}
