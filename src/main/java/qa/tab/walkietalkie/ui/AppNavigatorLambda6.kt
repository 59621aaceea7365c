package qa.tab.walkietalkie.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

@Suppress(
    "UNCHECKED_CAST",
    "USELESS_CAST",
    "INAPPLICABLE_JVM_NAME",
    "UNUSED_ANONYMOUS_PARAMETER"
)
internal class AppNavigatorLambda6(
    private val scope: CoroutineScope,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val navController: NavHostController,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
) : Function0<Unit> {
    override fun invoke() {
        // Arguments are passed by position, so this order must stay in step with
        // appNavigatorLambda6's parameter list.
        appNavigatorLambda6(
            this.scope,
            this.firstState,
            this.secondState,
            this.navController,
            this.thirdState,
            this.fourthState,
        )
    }
}
