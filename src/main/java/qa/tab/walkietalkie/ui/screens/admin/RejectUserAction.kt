package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.runtime.MutableState
import qa.tab.walkietalkie.data.models.AdminUser

/**
 * 거절 확인 대상을 이 사용자로 지정하는 클릭 동작.
 */
internal class RejectUserAction(
    private val user: AdminUser,
    private val rejectConfirm: MutableState<AdminUser?>,
) : () -> Unit {
    override fun invoke() {
        // Writing the shared state makes anything that reads rejectConfirm recompose.
        rejectConfirm.value = user
    }
}
