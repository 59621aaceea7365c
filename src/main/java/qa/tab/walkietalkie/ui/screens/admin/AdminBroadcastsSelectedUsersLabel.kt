/*
 * Shows the label for the user-target picker: a prompt when no users are chosen, otherwise the
 * count of chosen users.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.theme.WTColor

@Composable
internal fun RowScope.AdminBroadcastsSelectedUsersLabel(selectedUserIds: SnapshotStateList<Int>) {
    // Reading the snapshot list recomposes this label whenever ids are added or removed. For
    // example, three ids fill the format with 3.
    val selectedLbl = if (selectedUserIds.isEmpty()) {
        stringResource(R.string.broadcasts_target_pick_users)
    } else {
        stringResource(R.string.broadcasts_target_users_count_format, selectedUserIds.size)
    }
    Text(selectedLbl, color = WTColor.textPrimary)
}
