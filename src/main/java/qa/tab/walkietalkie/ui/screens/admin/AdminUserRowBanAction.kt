/*
 * Renders the ban dialog's confirm button. A click closes the dialog, passes the trimmed reason to
 * onBan and then resets the reason.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AdminUserRowBanAction(private val onBan: (String?) -> Unit, private val showBanDialog: MutableState<Boolean>, private val banReason: MutableState<String>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = remember(onBan) {
            {
                showBanDialog.value = false
                // A blank reason is passed on as no reason
                onBan(banReason.value.trim().takeIf(String::isNotEmpty))
                // This runs after onBan has read the reason, so the next ban dialog opens with an
                // empty field.
                banReason.value = ""
            }
        }) {
            Text("Ban")
        }
    }
}
