/*
 * Renders the admin area: a header, a row of chips with one per AdminSection, and the body of
 * whichever section is selected. The selection is held in a single piece of Compose state. Tapping
 * a chip writes that state, which recomposes both the chip highlights and the when that picks the
 * body composable. A caller can preselect a section by passing its name as the section argument.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.theme.WTColor

@Composable
fun AdminScreen(modifier: Modifier = Modifier, section: String? = null) {
    // Plain remember, not rememberSaveable, so the chosen section goes back to Users when the
    // activity is recreated. [section] names another one to open ("pending", "users").
    var currentSection by remember(section) {
        // Matches by enum name, ignoring case, so "PENDING" opens Pending, while null or an
        // unknown name such as "foo" falls back to Users. Because section is the remember key,
        // passing a new value replaces whatever tab the user had picked.
        mutableStateOf(AdminSection.entries.firstOrNull { it.name.equals(section, ignoreCase = true) } ?: AdminSection.Users)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(WTColor.background),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(Color(0xFFEF4444), Color(0xFFF59E0B)))),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description, so screen readers skip it and rely on the
                // title text beside it.
                Icon(imageVector = Icons.Filled.Shield, contentDescription = null, tint = Color.White)
            }
            // Takes all the width left after the badge, which pushes the title column to the far
            // end of the row.
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    text = stringResource(R.string.admin_control_panel),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = stringResource(R.string.admin_full_control),
                    color = WTColor.textSecondary,
                    fontSize = 11.sp,
                )
            }
        }

        // Scroll is applied before padding, so the side padding scrolls with the chips instead of
        // staying fixed at the edges.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips appear in the enum's declaration order. Inside the lambda, section shadows the
            // function parameter and refers to this chip's entry. A radius far above half the chip
            // height gives a pill shape. Clip comes before background so the fill is rounded, and
            // clickable comes before padding so the padded area is tappable too.
            AdminSection.values().forEach { section ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (currentSection == section) WTColor.primary else WTColor.surface)
                        .clickable { currentSection = section }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    // The text colour uses the same selection test as the chip background, so the
                    // label stays readable on both fills.
                    Text(
                        text = stringResource(section.titleRes),
                        color = if (currentSection == section) Color.White else WTColor.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // This when has no else branch, so each new AdminSection entry needs its own branch here
        // or the code stops compiling.
        when (currentSection) {
            AdminSection.Pending -> AdminPendingSection()
            AdminSection.Users -> AdminUsersSection()
            AdminSection.Broadcasts -> AdminBroadcastsSection()
            AdminSection.Permissions -> AdminPermissionsSection()
            AdminSection.Analytics -> AdminAnalyticsSection()
            AdminSection.Logs -> AdminLogsSection()
            AdminSection.Channels -> AdminChannelsSection()
            AdminSection.Suggestions -> AdminSuggestionsSection()
            AdminSection.Locations -> AdminLocationsScreen()
        }
    }
}
