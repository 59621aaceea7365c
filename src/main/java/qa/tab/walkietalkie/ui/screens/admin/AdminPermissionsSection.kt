/*
 * Shows admins a searchable list of users with the device permission state the API reports for
 * each. AdminPermissionsSection holds the user list, loading flag, search text and error as
 * remembered state and starts one load when it first enters composition. load fills those states
 * from the API client. The section derives a filtered list and push-token counts from the same
 * list, then passes each filtered row by index to PermissionItemsContent. UserPermissionCard draws
 * one row and uses PermBadge for each of the four permissions.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.ui.theme.WTColor

@Composable
fun AdminPermissionsSection() {
    val apiClient = WalkieTalkieApp.instance.apiClient
    val scope = rememberCoroutineScope()
    // These states live only as long as this composition, because remember does not keep them
    // across configuration changes; load writes to the same objects that the layout below reads.
    val users = remember { mutableStateOf<List<ApiClient.UserPermissionRow>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }

    // The Unit key runs the fetch once when the section enters composition, and the fetch is
    // cancelled if the section leaves composition; recompositions never fetch again.
    LaunchedEffect(Unit) { load(apiClient, isLoading, users, error) }

    // This is recomputed only when the list or the query changes. The query is trimmed and
    // lowercased, so " Ali " becomes "ali" and matches a username "Alice" or any email containing
    // "ali".
    val filtered = remember(users.value, query.value) {
        val q = query.value.trim().lowercase()
        if (q.isEmpty()) users.value
        else users.value.filter {
            it.username.lowercase().contains(q) || it.email.lowercase().contains(q)
        }
    }

    // The counts use the whole list, not the filtered one, so the chips stay the same while
    // searching. For example, 10 users with 7 push tokens gives 7 with push and 3 without.
    val totalCount = users.value.size
    val pushOnCount = users.value.count { it.hasPushToken }
    val pushOffCount = totalCount - pushOnCount

    Column(modifier = Modifier.fillMaxSize()) {
        // Search bar
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            placeholder = {
                Text(
                    stringResource(R.string.permissions_search_placeholder),
                    color = WTColor.textSecondary
                )
            },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        )

        // Summary chips
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            PermSummaryChip(stringResource(R.string.permissions_summary_total), totalCount.toString(), WTColor.textSecondary)
            PermSummaryChip(stringResource(R.string.permissions_summary_with_push), pushOnCount.toString(), Color(0xFF22C55E))
            // This count turns to the error colour only when at least one user lacks a push token;
            // zero stays neutral.
            PermSummaryChip(stringResource(R.string.permissions_summary_without_push), pushOffCount.toString(), if (pushOffCount > 0) WTColor.error else WTColor.textSecondary)
        }

        // The error line appears above whatever list is already held, so a failed reload still
        // leaves earlier rows visible.
        error.value?.let {
            Text(
                "⚠ $it",
                modifier = Modifier.padding(16.dp),
                color = WTColor.error
            )
        }

        // The spinner replaces the list only while the first load has no data. A reload over
        // existing rows keeps them shown, and an empty result after loading shows an empty list
        // instead of the spinner.
        if (isLoading.value && users.value.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The index refers to the filtered list, not to the full list.
                items(filtered.size) { PermissionItemsContent(filtered)(this, it) }
            }
        }
    }
}

/**
 * Sets the loading flag, replaces the list with the server result and clears any old error. The
 * list is replaced whole, not merged.
 */
private suspend fun load(
    apiClient: ApiClient,
    isLoading: MutableState<Boolean>,
    users: MutableState<List<ApiClient.UserPermissionRow>>,
    error: MutableState<String?>
) {
    isLoading.value = true
    try {
        users.value = apiClient.adminListUserPermissions()
        error.value = null
    } catch (e: Exception) {
        // The previous user list is kept on failure. An exception with a null message shows the
        // general load failure.
        error.value = e.message ?: WalkieTalkieApp.instance.getString(R.string.admin_load_failed)
    } finally {
        // Runs after both success and failure, so the spinner cannot stay on after the call ends.
        isLoading.value = false
    }
}

@Composable
private fun PermSummaryChip(label: String, value: String, color: Color) {
    // Each chip is only as wide as its content, so the three chips sit left-aligned in the row and
    // do not share the width.
    Column(
        modifier = Modifier
            .background(WTColor.surface, RoundedCornerShape(8.dp))
            .padding(10.dp)
    ) {
        Text(
            label,
            color = WTColor.textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            value,
            color = color,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
internal fun UserPermissionCard(user: ApiClient.UserPermissionRow) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WTColor.surface, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    user.username,
                    color = WTColor.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    user.email,
                    color = WTColor.textSecondary,
                    fontSize = 11.sp
                )
            }
            // Only the exact string "ADMIN" gets the primary colour; any other role, including
            // another letter case, is grey.
            Text(
                user.role,
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .background(
                        if (user.role == "ADMIN") WTColor.primary else Color.Gray,
                        RoundedCornerShape(99.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            )
        }

        HorizontalDivider(color = WTColor.border)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Notifications count as granted whenever a push token is registered
            val pushGranted = if (user.hasPushToken) true else user.permissions?.notifications
            // With no push token, the reported flag decides: true gives green, false gives red,
            // and a missing permissions object gives null, shown grey.
            PermBadge(stringResource(R.string.permissions_notifications), pushGranted, Icons.Filled.Notifications, Modifier.weight(1f))
            // When permissions is null, this badge and the next two are all grey, since each safe
            // call yields null.
            PermBadge(stringResource(R.string.permissions_microphone), user.permissions?.microphone, Icons.Filled.Mic, Modifier.weight(1f))
            PermBadge(stringResource(R.string.permissions_location), user.permissions?.location, Icons.Filled.LocationOn, Modifier.weight(1f))
            PermBadge(stringResource(R.string.permissions_camera), user.permissions?.camera, Icons.Filled.CameraAlt, Modifier.weight(1f))
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any platform value other than "ios" is labelled Android, and no label appears when
            // the platform is null.
            user.pushPlatform?.let {
                Text(
                    if (it == "ios") "iOS" else "Android",
                    color = WTColor.textSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The spacer is inside the let, so gaps appear only next to values that exist. If the
            // platform is null, this row still begins with an 8dp gap.
            user.permissions?.osVersion?.let {
                Spacer(Modifier.width(8.dp))
                Text(it, color = WTColor.textSecondary, fontSize = 10.sp)
            }
            user.permissions?.appVersion?.let {
                Spacer(Modifier.width(8.dp))
                Text("v$it", color = WTColor.textSecondary, fontSize = 10.sp)
            }
            // This weighted spacer takes the leftover width, which pushes the last-login text to
            // the right edge.
            Spacer(Modifier.weight(1f))
            // Keeps the first ten characters. For a timestamp in ISO-8601 form, that is the
            // calendar date without the time.
            user.lastLoginAt?.let {
                Text(
                    it.take(10),
                    color = WTColor.textSecondary,
                    fontSize = 10.sp
                )
            }
        }
    }
}

@Composable
private fun PermBadge(
    label: String,
    granted: Boolean?,
    icon: ImageVector,
    modifier: Modifier = Modifier
) {
    // Maps the three states to colours: true is green, false is the error colour and null (not
    // reported) is grey.
    val color = when (granted) {
        true -> Color(0xFF22C55E)
        false -> WTColor.error
        null -> Color.Gray
    }
    // The background is the same colour at 12% opacity, so the badge tint matches its icon.
    val bg = color.copy(alpha = 0.12f)
    Column(
        modifier = modifier
            .background(bg, RoundedCornerShape(6.dp))
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // The icon has no content description because the label text below names the permission.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = color)
        // A single line keeps a long label from wrapping inside its quarter-width column.
        Text(
            label,
            color = WTColor.textSecondary,
            fontSize = 9.sp,
            maxLines = 1
        )
    }
}
