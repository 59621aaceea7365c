/*
 * Home screen. It reads the user from AuthViewModel and the dashboard data, loading flag and error
 * from DashboardViewModel, starts one load when it enters composition, and lays everything out in
 * a single LazyColumn. The stats, favourites, active channels and activity sections appear only
 * when their data is present and not empty, while the greeting and tools rows always appear.
 * Navigation leaves only through onChannel, onOpenMap and onOpenContacts. The private composables
 * at the end are layout helpers for titles, stat tiles, tool tiles and channel rows.
 */
package qa.tab.walkietalkie.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.theme.WTColor
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

/** Home: the user's counts, favourite and active channels, recent activity, and the map and contacts tools. */
@Composable
fun DashboardScreen(
    authVM: AuthViewModel,
    onChannel: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onOpenMap: () -> Unit,
    onOpenContacts: () -> Unit,
) {
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so it outlives
    // recompositions and configuration changes.
    val vm: DashboardViewModel = viewModel()
    val user by authVM.user.collectAsState()
    val data by vm.data.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val error by vm.errorMessage.collectAsState()
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition; the retry button calls load again.
    LaunchedEffect(Unit) { vm.load() }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(WTColor.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(stringResource(R.string.dashboard_hello, user?.username.orEmpty()), color = WTColor.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.dashboard_connected), color = WTColor.online, fontSize = 12.sp)
        }
        // The error row does not hide data: stale stats and lists from an earlier load still show
        // below it.
        error?.let { message ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, color = WTColor.error, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // DashboardLabels.retry is the same lambda instance every time, so this
                    // button's content does not change between recompositions.
                    TextButton(onClick = { vm.load() }, content = DashboardLabels.retry)
                }
            }
        }
        // When stats is null, the whole row of counters is skipped rather than showing zeros.
        data?.stats?.let { stats ->
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each of the four tiles takes weight(1f), so each gets a quarter of the row.
                    StatCard(stringResource(R.string.dashboard_my_channels), stats.channels, Modifier.weight(1f))
                    StatCard(stringResource(R.string.dashboard_messages), stats.messages, Modifier.weight(1f))
                    StatCard(stringResource(R.string.dashboard_recordings), stats.recordings, Modifier.weight(1f))
                    StatCard(stringResource(R.string.dashboard_favorites), stats.favorites, Modifier.weight(1f))
                }
            }
        }
        item {
            SectionTitle(stringResource(R.string.dashboard_tools))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ToolCard(Icons.Filled.Map, stringResource(R.string.map_title), onOpenMap, Modifier.weight(1f))
                ToolCard(Icons.Filled.Contacts, stringResource(R.string.contacts_title), onOpenContacts, Modifier.weight(1f))
            }
        }
        val favorites = data?.favoriteChannels.orEmpty()
        if (favorites.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.dashboard_favorites)) }
            // LazyColumn keys must be unique across the whole list. The fav- and active- prefixes
            // let one channel appear in both sections without a key clash.
            items(favorites, key = { "fav-${it.id}" }) { ch ->
                ChannelRow(ch.name, stringResource(R.string.dashboard_member_count, ch.memberCount ?: 0)) { onChannel(ch.id) }
            }
        }
        val active = data?.activeChannels.orEmpty()
        if (active.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.dashboard_quick_access)) }
            // Unlike favourites, memberCount is used here with no fallback to 0, and the online
            // count is prefixed before a slash.
            items(active, key = { "active-${it.id}" }) { ch ->
                ChannelRow(ch.name, "${ch.onlineCount} / ${stringResource(R.string.dashboard_member_count, ch.memberCount)}") { onChannel(ch.id) }
            }
        }
        val activity = data?.recentActivity.orEmpty()
        if (activity.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.dashboard_recent_activity)) }
            // Details are appended after a middle dot only when they are not null; otherwise only
            // the action is shown.
            items(activity, key = { "log-${it.id}" }) { log ->
                Text("${log.action}${log.details?.let { " · $it" }.orEmpty()}", color = WTColor.textSecondary, fontSize = 13.sp)
            }
        }
        // The loading text shows only before the first data arrives, so reloads with existing data
        // show no indicator.
        if (isLoading && data == null) item { Text(stringResource(R.string.state_loading), color = WTColor.textSecondary) }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = WTColor.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
private fun StatCard(label: String, value: Int, modifier: Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(WTColor.surfaceAlt).padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("$value", color = WTColor.primary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Labels are cut to one line.
        Text(label, color = WTColor.textSecondary, fontSize = 10.sp, maxLines = 1)
    }
}

@Composable
private fun ToolCard(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier) {
    // clip comes before clickable, so the ripple stays within the rounded corners. padding comes
    // after clickable, so the whole padded tile reacts to taps.
    Row(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(WTColor.surfaceAlt).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, tint = WTColor.primary)
        Text(label, color = WTColor.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun ChannelRow(name: String, detail: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(WTColor.surface).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The badge shows the name's first character in upper case; an empty name leaves the
        // circle blank.
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(WTColor.primary.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) { Text(name.take(1).uppercase(), color = WTColor.primary, fontWeight = FontWeight.Bold) }
        Column {
            Text(name, color = WTColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = WTColor.textSecondary, fontSize = 12.sp)
        }
    }
}
