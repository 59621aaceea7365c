package qa.tab.walkietalkie.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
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

    LaunchedEffect(Unit) { model.bootstrap() }

    val context = LocalContext.current
    // The flag is read only on first composition. Later changes come only from the onboarding
    // callback.
    var showOnboarding by remember { mutableStateOf(!hasSeenOnboarding(context)) }

    // Non-blocking update check — runs in background, shows dialog on result
    var updateInfo  by remember { mutableStateOf<AppUpdater.AndroidVersion?>(null) }
    var updateForced by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val result = AppUpdater.check()
        if (result is AppUpdater.Result.UpdateAvailable) {
            updateInfo   = result.info
            updateForced = result.forced
        }
    }
    updateInfo?.let { info ->
        AppUpdateDialog(version = info, forced = updateForced) {
            // A forced update never clears updateInfo, so the dialog stays up and cannot be
            // dismissed.
            if (!updateForced) updateInfo = null
        }
    }

    // Onboarding is only shown while signed out, and the early return skips the navigation below.
    // It is not shown during Loading, so it cannot appear before bootstrap settles the auth state.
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
            val pendingMsg by model.pendingMessage.collectAsState()
            LaunchedEffect(pendingMsg) {
                // This check stops a repeated message from stacking another pending screen.
                // popUpTo("login") keeps login beneath pending, so Back returns to it.
                if (pendingMsg != null && nav.currentDestination?.route != "pending") {
                    nav.navigate("pending") { popUpTo("login") }
                }
            }
            NavHost(navController = nav, startDestination = "login") {
                composable("login") {
                    LoginScreen(
                        model = model,
                        onGoToRegister = { nav.navigate("register") },
                    )
                }
                composable("register") {
                    RegisterScreen(
                        model = model,
                        onBack = { nav.popBackStack() },
                        onSuccess = { nav.navigate("pending") { popUpTo("register") { inclusive = true } } },
                    )
                }
                composable("pending") {
                    PendingApprovalScreen(
                        model = model,
                        pendingMessage = pendingMsg,
                        onBack = {
                            model.clearPendingMessage()
                            nav.navigate("login") { popUpTo("pending") { inclusive = true } }
                        },
                    )
                }
            }
        }
        AuthState.Authenticated -> {
            val scope = rememberCoroutineScope()
            var inviteToken by remember { mutableStateOf<String?>(null) }
            var invitePreview by remember { mutableStateOf<InvitePreview?>(null) }
            var inviting by remember { mutableStateOf(false) }
            var inviteError by remember { mutableStateOf<String?>(null) }

            // This collects for as long as the Authenticated branch is composed and stops when the
            // state leaves it.
            LaunchedEffect(Unit) {
                MainActivity.pendingInviteToken.collect { token ->
                    inviteToken = token
                    invitePreview = null
                    inviteError = null
                    // The preview and error are cleared first, so a result from the previous token
                    // is never shown next to a new one.
                    runCatching { ApiClient.previewInvite(token) }
                        .onSuccess { invitePreview = it }
                        .onFailure { inviteError = "Invalid or expired invite link." }
                }
            }

            if (inviteToken != null) {
                InviteConfirmDialog(
                    preview = invitePreview,
                    error = inviteError,
                    joining = inviting,
                    onDismiss = {
                        inviteToken = null; invitePreview = null; inviteError = null
                    },
                    onJoin = {
                        val token = inviteToken ?: return@InviteConfirmDialog
                        inviting = true
                        scope.launch {
                            runCatching { ApiClient.acceptInvite(token) }
                                .onSuccess {
                                    inviteToken = null; invitePreview = null; inviteError = null
                                    // This replaces the current tabs entry, and everything above
                                    // it, with a fresh one.
                                    nav.navigate("tabs") { popUpTo("tabs") { inclusive = true } }
                                }
                                .onFailure { inviteError = it.message ?: "Failed to join channel." }
                            // This runs after either outcome, so the join button is re-enabled on
                            // failure too.
                            inviting = false
                        }
                    },
                )
            }

            LaunchedEffect(Unit) {
                MainActivity.pendingChannelId.collect { id ->
                    nav.navigate("channel/$id") { launchSingleTop = true }
                }
            }
            NavHost(navController = nav, startDestination = "tabs") {
                composable("tabs") {
                    TabNavigator(
                        model = model,
                        onChannelClick = { channel ->
                            nav.navigate("channel/${channel.id}")
                        },
                    )
                }
                composable(
                    route = "channel/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.IntType }),
                ) {
                    ChannelScreen(
                        model = model,
                        onBack = { nav.popBackStack() },
                    )
                }
            }
        }
    }
}
