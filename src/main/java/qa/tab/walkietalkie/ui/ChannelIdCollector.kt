/*
 * Navigates to the channel route for each emitted id and pops the back stack down to tabs, which
 * stays, so an emitted 7 opens channel/7.
 */
package qa.tab.walkietalkie.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

@Suppress(
    "UNCHECKED_CAST",
    "USELESS_CAST",
    "INAPPLICABLE_JVM_NAME",
    "UNUSED_ANONYMOUS_PARAMETER"
)
internal class ChannelIdCollector(
    private val navController: NavHostController,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        this.navController.navigate("channel/$value") {
            popUpTo("tabs") {
            }
        }
    }
}
