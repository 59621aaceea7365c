/*
 * The admin screen's sections in declaration order, each holding the string resource used as its
 * title.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.annotation.StringRes

import qa.tab.walkietalkie.R

/**
 * Declaration order fixes ordinal and entries order, so moving an entry changes both.
 */
internal enum class AdminSection(@StringRes val titleRes: Int) {
    Pending(R.string.admin_tab_pending),
    Users(R.string.admin_tab_users),
    Broadcasts(R.string.admin_tab_broadcasts),
    Permissions(R.string.admin_tab_permissions),
    Analytics(R.string.admin_tab_analytics),
    Logs(R.string.admin_tab_logs),
    Channels(R.string.admin_tab_channels),
    Suggestions(R.string.admin_tab_suggestions),
    Locations(R.string.admin_tab_locations)
}
