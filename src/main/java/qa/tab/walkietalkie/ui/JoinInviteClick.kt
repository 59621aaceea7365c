package qa.tab.walkietalkie.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import qa.tab.walkietalkie.data.models.InvitePreview

internal class JoinInviteClick(
    private val scope: CoroutineScope,
    private val inviteToken: MutableState<String?>,
    private val invitePreview: MutableState<InvitePreview?>,
    private val navController: NavHostController,
    private val inviteError: MutableState<String?>,
    private val inviteJoining: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Arguments are passed by position, so this order must stay in step with
        // joinInvite's parameter list.
        joinInvite(
            scope,
            inviteToken,
            invitePreview,
            navController,
            inviteError,
            inviteJoining,
        )
    }
}
