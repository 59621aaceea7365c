/*
 * Chooses the app's screen tree from the auth state collected from AuthViewModel: a spinner while
 * loading, a login, register and pending graph when signed out, and tabs plus channel detail when
 * signed in. One nav controller, remembered at the top, serves both graphs. A one-time update
 * check can raise a dialog above whichever branch is showing. While signed in, invite tokens and
 * channel ids from MainActivity's flows drive an invite confirmation dialog and navigation, and
 * joinInvite starts the join in a coroutine.
 */
package qa.tab.walkietalkie.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.data.models.InvitePreview
import qa.tab.walkietalkie.ui.components.AppUpdateDialog
import qa.tab.walkietalkie.ui.components.InviteConfirmDialog
import qa.tab.walkietalkie.ui.screens.onboarding.OnboardingScreen
import qa.tab.walkietalkie.ui.screens.onboarding.hasSeenOnboarding
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel
import qa.tab.walkietalkie.updater.AppUpdater

@Composable
fun AppNavigator(model: AuthViewModel = viewModel()) {
    val nav = rememberNavController()
    val state by model.authState.collectAsState()

    // Keyed on Unit, so bootstrap runs once when AppNavigator enters composition, not on every
    // auth state change.
    LaunchedEffect(Unit) { model.bootstrap() }

    val context = LocalContext.current
    // Read once through remember; after the onboarding callback sets it to false, it stays false
    // for this composition.
    var showOnboarding by remember { mutableStateOf(!hasSeenOnboarding(context)) }

    // Non-blocking update check — runs in background, shows dialog on result
    var updateInfo  by remember { mutableStateOf<AppUpdater.AndroidVersion?>(null) }
    var updateForced by remember { mutableStateOf(false) }
    // Runs once, beside bootstrap; updateInfo stays null unless the check returns UpdateAvailable.
    LaunchedEffect(Unit) {
        val result = AppUpdater.check()
        if (result is AppUpdater.Result.UpdateAvailable) {
            updateInfo   = result.info
            updateForced = result.forced
        }
    }
    updateInfo?.let { info ->
        AppUpdateDialog(info = info, forced = updateForced) {
            // A forced update keeps updateInfo set, so the dialog cannot be dismissed.
            if (!updateForced) updateInfo = null
        }
    }

    // Onboarding appears only while signed out, and the early return skips the auth branches. The
    // update dialog above is emitted before this return, so it can still appear over onboarding.
    if (showOnboarding && state == AuthState.Unauthenticated) {
        OnboardingScreen { showOnboarding = false }
        return
    }

    when (state) {
        AuthState.Loading -> {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        AuthState.Unauthenticated -> {
            // Holds the State object itself, not just its value, so the pending route can read the
            // latest message.
            val pendingMsgState = model.pendingMessage.collectAsState()
            val pendingMsg by pendingMsgState
            LaunchedEffect(pendingMsg) {
                // The route check avoids pushing "pending" twice when the message changes while it
                // is already showing. The non-inclusive popUpTo keeps login beneath it.
                if (pendingMsg != null && nav.currentDestination?.route != "pending") {
                    nav.navigate("pending") { popUpTo("login") }
                }
            }
            NavHost(navController = nav, startDestination = "login") {
                composable("login", content = AppNavigatorLoginRoute(model, nav))
                composable("register", content = AppNavigatorRegisterRoute(model, nav))
                composable("pending", content = AppNavigatorPendingRoute(model, nav, pendingMsgState))
            }
        }
        AuthState.Authenticated -> {
            val scope = rememberCoroutineScope()
            // These holders are shared by the token collector, the dialog and the join action, so
            // any of them can update what the dialog shows.
            val inviteToken = remember { mutableStateOf<String?>(null) }
            val invitePreview = remember { mutableStateOf<InvitePreview?>(null) }
            val inviting = remember { mutableStateOf(false) }
            val inviteError = remember { mutableStateOf<String?>(null) }

            LaunchedEffect(Unit) {
                MainActivity.pendingInviteToken.collect(AppNavigatorInviteCollector(inviteToken, invitePreview, inviteError))
            }

            // A null token hides the dialog, and dismissing it clears the token, preview and error
            // together.
            if (inviteToken.value != null) {
                InviteConfirmDialog(
                    preview = invitePreview.value,
                    error = inviteError.value,
                    joining = inviting.value,
                    onDismiss = {
                        inviteToken.value = null; invitePreview.value = null; inviteError.value = null
                    },
                    onJoin = remember(scope, nav) { JoinInviteClick(scope, inviteToken, invitePreview, nav, inviteError, inviting) },
                )
            }

            LaunchedEffect(Unit) {
                MainActivity.pendingChannelId.collect(ChannelIdCollector(nav))
            }
            // Reuses the same controller with a new graph that starts at "tabs".
            NavHost(navController = nav, startDestination = "tabs") {
                // MainTabsContent returns a content lambda, which is invoked here with the
                // destination's scope and back-stack entry.
                composable("tabs") { MainTabsContent(model, nav)(this, it) }
                composable(
                    route = "channel/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.IntType }),
                ) { ChannelDetailContent(model, nav)(this, it) }
            }
        }
    }
}

/** The invite dialog's join: joins the channel of the token in [inviteToken] and opens it. */
internal fun joinInvite(
    scope: CoroutineScope,
    inviteToken: MutableState<String?>,
    invitePreview: MutableState<InvitePreview?>,
    navController: NavHostController,
    inviteError: MutableState<String?>,
    inviteJoining: MutableState<Boolean>,
) {
    // With no token the call returns before the joining flag is set, so the dialog never shows a
    // spinner.
    val token = inviteToken.value ?: return
    // Set before launching so the dialog shows the joining state at once rather than after the
    // coroutine starts.
    inviteJoining.value = true
    // The scope passed from AppNavigator comes from rememberCoroutineScope, so the join is
    // cancelled if the signed-in branch leaves composition.
    scope.launch {
        JoinInviteAction(
            token,
            navController,
            inviteToken,
            invitePreview,
            inviteError,
            inviteJoining,
        ).run()
    }
}
