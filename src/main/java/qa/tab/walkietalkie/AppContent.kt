/*
 * Stacks the app's root layers in one Box: the navigator at the bottom, a biometric lock overlay
 * while BiometricLock reports locked, and the call screen whenever the call manager's state is not
 * Idle. Both flows are collected as Compose state, so any change redraws the layers.
 */
package qa.tab.walkietalkie

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import qa.tab.walkietalkie.data.call.CallState
import qa.tab.walkietalkie.security.BiometricLock
import qa.tab.walkietalkie.ui.AppNavigator
import qa.tab.walkietalkie.ui.components.BiometricLockOverlay
import qa.tab.walkietalkie.ui.screens.call.CallScreen

@Composable
internal fun AppContent(activity: MainActivity) {
    // Box draws later children above earlier ones, so the call screen covers the lock overlay, and
    // both cover the navigator.
    Box(contentAlignment = Alignment.TopStart) {
        AppNavigator()
        val isLocked by BiometricLock.isLocked.collectAsState()
        if (isLocked) {
            val onPromptBiometric = remember(activity) { { activity.promptBiometric() } }
            BiometricLockOverlay(onPromptBiometric)
        }
        val callManager = WalkieTalkieApp.instance.callManager
        val callState by callManager.state.collectAsState()
        val inCall = callState !is CallState.Idle
        // Keyed on the boolean, the effect reruns only when a call starts or ends, not on every
        // change between non-Idle call states.
        LaunchedEffect(inCall) { activity.applyCallWindowFlags(inCall) }
        if (callState !is CallState.Idle) {
            CallScreen(callManager = callManager)
        }
    }
}
