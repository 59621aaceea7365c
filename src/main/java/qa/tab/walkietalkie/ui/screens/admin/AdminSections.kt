/*
 * Renders two admin screens with Jetpack Compose: an analytics dashboard and a scrolling
 * activity-log list. Each section gets its view model from viewModel(), observes its state with
 * collectAsState() and calls load() once when it enters composition. The analytics data fans out
 * into MiniStat cards and RoleBar rows. Log entries are drawn through LogItemsContent, and LogRow
 * turns an action string into an icon and a colour.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.models.ActivityLog
import qa.tab.walkietalkie.ui.theme.WTColor

@Composable
fun AdminAnalyticsSection(model: AnalyticsViewModel = viewModel()) {
    // data is nullable, and every widget below depends on it being non-null.
    val data by model.data.collectAsState()
    // The Unit key runs load() only when the section enters composition, not on each
    // recomposition; leaving and returning runs it again.
    LaunchedEffect(Unit) { model.load() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // While data is null the column stays empty, with no placeholder or loading indicator.
        data?.let {
            Text(stringResource(R.string.analytics_users), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // weight(1f) on each card splits the row width evenly among however many cards the
                // row holds.
                MiniStat(Icons.Filled.People, stringResource(R.string.analytics_total), it.users.total.toString(), Color(0xFF3B82F6), Modifier.weight(1f))
                MiniStat(Icons.Filled.Circle, stringResource(R.string.analytics_online), it.users.online.toString(), WTColor.online, Modifier.weight(1f))
            }
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(WTColor.surface).border(1.dp, WTColor.border, RoundedCornerShape(12.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(stringResource(R.string.analytics_by_role), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = WTColor.textSecondary)
                // Entries are sorted by count, largest first, and the overall user total is passed
                // as the shared denominator, so bars show each role's share of all users.
                it.users.byRole.toList().sortedByDescending { it.second }.forEach { (role, count) ->
                    RoleBar(role, count, it.users.total)
                }
            }

            Text(stringResource(R.string.analytics_channels), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                MiniStat(Icons.Filled.Wifi, stringResource(R.string.analytics_total), it.channels.total.toString(), WTColor.primary, Modifier.weight(1f))
                // The property names are escaped with backticks because public and private are
                // Kotlin modifier keywords.
                MiniStat(Icons.Filled.Public, stringResource(R.string.analytics_public), it.channels.`public`.toString(), Color(0xFF14B8A6), Modifier.weight(1f))
                MiniStat(Icons.Filled.Lock, stringResource(R.string.analytics_private), it.channels.`private`.toString(), Color(0xFFF59E0B), Modifier.weight(1f))
            }

            Text(stringResource(R.string.analytics_activity), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                MiniStat(Icons.Filled.Email, stringResource(R.string.analytics_messages), it.messages.total.toString(), Color(0xFF3B82F6), Modifier.weight(1f))
                MiniStat(Icons.Filled.Mic, stringResource(R.string.analytics_recordings), it.recordings.total.toString(), Color(0xFF8B5CF6), Modifier.weight(1f))
            }

            // The heading is shown only together with a non-empty list, so an empty ranking leaves
            // no orphan title.
            if (it.topChannels.isNotEmpty()) {
                Text(stringResource(R.string.analytics_top_channels), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The index is taken as the rank, so the list is displayed in the order it
                    // arrives; nothing here sorts it.
                    it.topChannels.forEachIndexed { i, ch ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(WTColor.surface).padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(ch.messageCount.toString(), fontSize = 11.sp, color = WTColor.textSecondary)
                            Text("${ch.memberCount} 👥", fontSize = 11.sp, color = WTColor.textSecondary)
                            // The weighted spacer takes the free width, pushing the counts to the
                            // start and the name and rank badge to the end.
                            Spacer(Modifier.weight(1f))
                            Text(ch.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // Indexes 0, 1 and 2 each get their own badge colour, and every later
                            // rank falls back to the border colour.
                            val badge = when (i) { 0 -> Color(0xFFFBBF24); 1 -> Color(0xFF9CA3AF); 2 -> Color(0xFFD97706); else -> WTColor.border }
                            Box(Modifier.size(28.dp).clip(CircleShape).background(badge), contentAlignment = Alignment.Center) {
                                // The index is zero-based, so the first channel shows 1.
                                Text("${i + 1}", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one statistic card: an icon on a tile tinted with the same colour at 12% alpha, then the
 * value in large type and the label beneath.
 */
@Composable
private fun MiniStat(vector: ImageVector, label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(WTColor.surface).border(1.dp, WTColor.border, RoundedCornerShape(12.dp)).padding(12.dp)) {
        Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
            // A null content description means accessibility services skip the icon; the text
            // below carries the meaning.
            Icon(vector, null, Modifier.size(16.dp), tint = color)
        }
        Spacer(Modifier.height(8.dp))
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, fontSize = 10.sp, color = WTColor.textSecondary)
    }
}

/**
 * Draws one row of the by-role chart: the count, a proportional bar and a localized role label.
 */
@Composable
private fun RoleBar(role: String, count: Int, total: Int) {
    // Matching is exact and case-sensitive, so any other string, such as "admin" in lower case,
    // gets the guest label and gray.
    val (label, color) = when (role) {
        "USER" -> stringResource(R.string.role_user) to Color(0xFF3B82F6)
        "MODERATOR" -> stringResource(R.string.role_moderator) to Color(0xFFF59E0B)
        "ADMIN" -> stringResource(R.string.role_admin) to WTColor.error
        else -> stringResource(R.string.role_guest) to Color.Gray
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A fixed width keeps the bars lined up across rows no matter how many digits the count
        // has.
        Text(count.toString(), modifier = Modifier.width(24.dp), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Box(Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(4.dp)).background(WTColor.surfaceAlt)) {
            // The fraction is count divided by total, with the total raised to at least 1 to avoid
            // dividing by zero; for example, count 3 of total 12 gives 0.25, a quarter-width bar,
            // and a total of 0 treats the divisor as 1.
            Box(Modifier.fillMaxWidth(count.toFloat() / total.coerceAtLeast(1)).fillMaxHeight().background(color))
        }
        Text(label, modifier = Modifier.width(64.dp), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Start)
    }
}

/**
 * Shows the activity log as a lazy list whose rows are only composed as they scroll into view,
 * after load() fills the collected logs state.
 */
@Composable
fun AdminLogsSection(model: LogsViewModel = viewModel()) {
    val logs by model.logs.collectAsState()
    LaunchedEffect(Unit) { model.load() }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each item is keyed by its log id so rows keep their identity when the list changes;
        // Compose requires these keys to be unique. How each row is drawn is left to
        // LogItemsContent(logs), which is called with the item scope and index.
        items(logs.size, key = { logs[it].id }) { LogItemsContent(logs)(this, it) }
    }
}

/**
 * Draws one log entry as a coloured circular icon beside its text and a shortened timestamp.
 */
@Composable
internal fun LogRow(log: ActivityLog) {
    // The checks run top to bottom and the first match wins, so an action such as "ADMIN_LOGIN"
    // gets the person icon, not the shield. Matching is case-sensitive.
    val (vector, tint) = when {
        log.action.contains("LOGIN") -> Icons.Filled.Person to WTColor.success
        log.action.contains("VOICE") -> Icons.Filled.Mic to Color(0xFF8B5CF6)
        log.action.contains("CHANNEL") -> Icons.Filled.Wifi to WTColor.primary
        log.action.contains("ADMIN") -> Icons.Filled.Shield to WTColor.error
        else -> Icons.Filled.AccessTime to Color.Gray
    }
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(WTColor.surface).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(tint), contentAlignment = Alignment.Center) {
            Icon(vector, null, Modifier.size(14.dp), tint = Color.White)
        }
        Column(modifier = Modifier.weight(1f)) {
            // When details is null the raw action string is shown instead, wrapped to two lines at
            // most.
            Text(log.details ?: log.action, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
            // take(16) keeps at most the first 16 characters, and a shorter string is shown whole.
            Text(log.createdAt.take(16), fontSize = 10.sp, color = WTColor.textSecondary)
        }
    }
}
