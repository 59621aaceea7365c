package qa.tab.walkietalkie

import android.content.Context
import android.content.Intent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import qa.tab.walkietalkie.stubs.AndroidKeyStoreStandIn

/**
 * Frame of the app's screen tests: the key store stand-in, a compose rule whose effects run in [effectContext]
 * (by default on the main thread, as on a device; the test default resumes them wherever their work ended), and
 * every screen a test launched closed after it (a leaked one with a spinner keeps later rules from getting idle).
 */
@OptIn(ExperimentalTestApi::class)
abstract class AppTest(effectContext: CoroutineContext = Dispatchers.Main) {
    companion object {
        @JvmStatic
        @BeforeClass
        fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @get:Rule val compose = createEmptyComposeRule(effectContext)

    @After
    fun closeTheApp() = closeApps()
}

/** Starts the app signed in as [user] on the channel [channelId], as a notification opens it, and waits for its screen. */
fun ComposeTestRule.openChannel(user: StandInServer.TestUser, channelId: Int): ActivityScenario<MainActivity> =
    launchApp(user, Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("channelId", channelId))
        .also { awaitText("Hold to talk") }

/** Test helper: starts the real activity, signed in as [user] when given, with the onboarding seen unless told. */
fun launchApp(user: StandInServer.TestUser?, intent: Intent? = null, onboardingSeen: Boolean = true): ActivityScenario<MainActivity> {
    val app = WalkieTalkieApp.instance
    startFirebase()
    // The companion's flows replay the last link or channel, and a test's JVM outlives the app it started.
    MainActivity.pendingInviteToken.resetReplayCache()
    MainActivity.pendingChannelId.resetReplayCache()
    app.getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit().putBoolean("seen", onboardingSeen).commit()
    if (user != null) runBlocking { app.tokenStore.setToken(user.token) }
    return (if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch<MainActivity>(MainActivity::class.java))
        .also { launched += it }
}

private val launched = mutableListOf<ActivityScenario<*>>()

/** Closes what [launchApp] started, so no screen (and no spinner) outlives its test. */
fun closeApps() {
    launched.forEach { runCatching { it.close() } }
    launched.clear()
}

/** Waits until a node with [text] shows. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    try {
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        fun texts(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        throw AssertionError("\"$text\" not shown; shown: " + onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes(false).flatMap(::texts), e)
    }

/** Runs the main looper until [condition] holds, for work that no composition waits on. */
fun awaitOnMainLooper(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/** Scrolls the node with [text] into view, when it sits in a scrolling container, and taps it. */
fun ComposeTestRule.tap(text: String, index: Int = 0) {
    val node = onAllNodes(hasText(text))[index]
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** What the device does at the app's start and Robolectric doesn't: Firebase's init provider runs. */
fun startFirebase() {
    if (com.google.firebase.FirebaseApp.getApps(WalkieTalkieApp.instance).isEmpty()) {
        org.robolectric.Robolectric.setupContentProvider(
            com.google.firebase.provider.FirebaseInitProvider::class.java,
            "qa.tab.walkietalkie.firebaseinitprovider",
        )
    }
}

/** Taps the tab (bottom bar or tab row) named [text]. */
fun ComposeTestRule.tapTab(text: String) =
    onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

/** Taps the control named [text] that is not a tab, scrolled into view when its row scrolls. */
fun ComposeTestRule.tapNotTab(text: String) {
    val node = onNode(hasText(text) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role))
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** The controls right of [anchor] on its row, left to right: unlabelled buttons such as the chat's send. */
fun ComposeTestRule.controlsRightOf(anchor: SemanticsMatcher) = controlsOnRowOf(anchor) { control, a -> control.left >= a.right - 1 }

/** The controls left of [anchor] on its row, left to right: the chat's microphone and attach buttons. */
fun ComposeTestRule.controlsLeftOf(anchor: SemanticsMatcher) = controlsOnRowOf(anchor) { control, a -> control.right <= a.left + 1 }

private fun ComposeTestRule.controlsOnRowOf(anchor: SemanticsMatcher, side: (Rect, Rect) -> Boolean): List<SemanticsNodeInteraction> {
    val a = onNode(anchor).fetchSemanticsNode().boundsInRoot
    val controls = onAllNodes(hasClickAction())
    val nodes = controls.fetchSemanticsNodes()
    return nodes.indices.filter { side(nodes[it].boundsInRoot, a) && nodes[it].boundsInRoot.center.y in a.top..a.bottom }
        .sortedBy { nodes[it].boundsInRoot.left }.map { controls[it] }
}
