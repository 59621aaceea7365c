/*
 * Renders AppUpdateDialog on its own, with a fixed AndroidVersion and forced = false, and checks
 * that the title, a version line built from versionName, the changelog text and a "Later" button
 * all appear.
 */
package qa.tab.walkietalkie.ui.components

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import qa.tab.walkietalkie.updater.AppUpdater

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateDialogTest {

    @get:Rule val compose = createComposeRule()

    private val info = AppUpdater.AndroidVersion(
        versionCode = 120,
        versionName = "1.2.0",
        downloadUrl = "http://127.0.0.1/app.apk",
        changelog = "Faster push-to-talk",
    )

    @Test
    fun anOptionalUpdateShowsVersionChangelogAndLater() {
        // forced = false is the optional case; the test checks only that "Later" is shown, not
        // what tapping it does.
        compose.setContent { AppUpdateDialog(info = info, forced = false, onDismiss = {}) }
        compose.onNodeWithText("Update available").assertExists()
        compose.onNodeWithText("Version 1.2.0").assertExists()
        compose.onNodeWithText("Faster push-to-talk").assertExists()
        compose.onNodeWithText("Later").assertExists()
    }
}
