package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.runtime.MutableState
import qa.tab.walkietalkie.data.models.AdminUser

/**
 * 채널 목록을 불러온 뒤 승인 대상을 이 사용자로 지정하는 클릭 동작.
 */
internal class ApproveUserAction(
    private val vm: AdminPendingViewModel,
    private val user: AdminUser,
    private val approveCandidate: MutableState<AdminUser?>,
) : () -> Unit {
    override fun invoke() {
        // Runs on every click before the candidate is set, so channel loading is requested first.
        vm.ensureChannelsLoaded()
        approveCandidate.value = user
    }
}
