/*
 * Shows the app's main screen: a five-slot bottom bar whose selected index, from 0 to 4, picks
 * which screen fills the Scaffold body. The user's role, read from authVM.user, decides whether
 * index 3 shows the admin screen or recordings. Three flags open full overlays drawn after the
 * Scaffold so they sit on top of it. A background collector on MainActivity.pendingAdminTab can
 * switch to index 3 at any time and pass a section name to the admin screen.
 */
package qa.tab.walkietalkie.ui.screens.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.ui.screens.admin.AdminScreen
import qa.tab.walkietalkie.ui.screens.dashboard.DashboardScreen
import qa.tab.walkietalkie.ui.screens.messages.MessagesScreen
import qa.tab.walkietalkie.ui.screens.recordings.RecordingsScreen
import qa.tab.walkietalkie.ui.screens.settings.SuggestionsScreen
import qa.tab.walkietalkie.ui.theme.WTColor
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

/**
 * Main tabs with bottom navigation.
 * Tab 3 changes between Recordings (regular users) and the admin screen (admins).
 */
@Composable
fun MainTabsScreen(authVM: AuthViewModel, onChannel: (Int) -> Unit) {
    // The index is kept with remember, so it survives recomposition but resets to 0 (Dashboard)
    // whenever this composable leaves and re-enters composition.
    var selected by remember { mutableIntStateOf(0) }
    val user by authVM.user.collectAsState()
    // The role must equal "ADMIN" exactly. A null user, such as before login data arrives, counts
    // as non-admin.
    val isAdmin = user?.role == "ADMIN"
    var showSuggestions by remember { mutableStateOf(false) }
    var showMap by remember { mutableStateOf(false) }
    var showContacts by remember { mutableStateOf(false) }
    // A new-registration alert's tap opens the admin tab on its section; the tap is used up once shown.
    var adminSection by remember { mutableStateOf<String?>(null) }
    // With a Unit key, the effect starts once per entry into composition and keeps collecting
    // until this screen leaves composition.
    LaunchedEffect(Unit) {
        MainActivity.pendingAdminTab.collect {
            // Clearing the replay cache stops the same value from being delivered again when the
            // effect restarts after re-entering composition.
            MainActivity.pendingAdminTab.resetReplayCache()
            adminSection = it
            // Index 3 shows AdminScreen only when isAdmin is true; for other users the same jump
            // opens Recordings, and adminSection is not used.
            selected = 3
        }
    }

    // The bottom bar's insets reach each screen through Modifier.padding(padding), so content is
    // not hidden behind the bar.
    Scaffold(
        containerColor = WTColor.background,
        bottomBar = {
            NavigationBar(containerColor = WTColor.surface) {
                // Slot 1: Dashboard
                NavigationBarItem(
                    selected = selected == 0, onClick = { selected = 0 },
                    icon = {},
                    label = { Text("Dashboard") },
                    colors = NavigationBarItemDefaults.colors(selectedIconColor = WTColor.primary, selectedTextColor = WTColor.primary, indicatorColor = WTColor.surfaceAlt)
                )
                // Slot 2: Channels
                NavigationBarItem(
                    selected = selected == 1, onClick = { selected = 1 },
                    icon = {},
                    label = { Text("Channels") },
                    colors = NavigationBarItemDefaults.colors(selectedIconColor = WTColor.primary, selectedTextColor = WTColor.primary, indicatorColor = WTColor.surfaceAlt)
                )
                // Slot 3: Messages
                NavigationBarItem(
                    selected = selected == 2, onClick = { selected = 2 },
                    icon = {},
                    label = { Text("Messages") },
                    colors = NavigationBarItemDefaults.colors(selectedIconColor = WTColor.primary, selectedTextColor = WTColor.primary, indicatorColor = WTColor.surfaceAlt)
                )
                // Slot 4: Recordings or Users (admin)
                if (isAdmin) {
                    // Both role branches use index 3, so if the role changes while this slot is
                    // selected, the slot stays selected and only its label and content change.
                    NavigationBarItem(
                        selected = selected == 3, onClick = { selected = 3 },
                        icon = {},
                        label = { Text("Users") },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = WTColor.primary, selectedTextColor = WTColor.primary, indicatorColor = WTColor.surfaceAlt)
                    )
                } else {
                    NavigationBarItem(
                        selected = selected == 3, onClick = { selected = 3 },
                        icon = {},
                        label = { Text("Recordings") },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = WTColor.primary, selectedTextColor = WTColor.primary, indicatorColor = WTColor.surfaceAlt)
                    )
                }
                // Slot 5: Profile
                NavigationBarItem(
                    selected = selected == 4, onClick = { selected = 4 },
                    icon = {},
                    label = { Text("Profile") },
                    colors = NavigationBarItemDefaults.colors(selectedIconColor = WTColor.primary, selectedTextColor = WTColor.primary, indicatorColor = WTColor.surfaceAlt)
                )
            }
        },
    ) { padding ->
        when (selected) {
            // The last two lambdas let the dashboard open the map and contacts overlays drawn
            // below the Scaffold.
            0 -> DashboardScreen(authVM, onChannel, Modifier.padding(padding), { showMap = true }, { showContacts = true })
            1 -> ChannelsScreen(authVM, onChannel, Modifier.padding(padding))
            2 -> MessagesScreen(onChannel, Modifier.padding(padding))
            // adminSection keeps its last value, so later visits to this tab pass the same section
            // until a new alert changes it.
            3 -> if (isAdmin) AdminScreen(Modifier.padding(padding), adminSection) else RecordingsScreen(Modifier.padding(padding))
            4 -> ProfileScreen(authVM, { showSuggestions = true }, Modifier.padding(padding))
        }
    }

    if (showSuggestions) SuggestionsScreen({ showSuggestions = false })

    if (showMap) {
        // The BackHandler exists only while the overlay is shown. If both overlays are open, the
        // contacts handler, composed later, takes the first back press.
        BackHandler { showMap = false }
        MapTabScreen({ showMap = false })
    }
    if (showContacts) {
        // The contacts overlay is composed after the map, so it is drawn above it when both flags
        // are true.
        BackHandler { showContacts = false }
        ContactsScreen({ showContacts = false })
    }
}
