package qa.tab.walkietalkie.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.stubs.AndroidKeyStoreStandIn

/**
 * The app's start here (`bash start.sh`, not part of the test run): Robolectric hosts the real WalkieTalkieApp and
 * MainActivity, pointed at the stand-in server; the first screen is saved as target/start/screen.png and its texts
 * as target/start/texts.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    companion object {
        @JvmStatic
        @BeforeClass
        fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The first screen has come once something beyond the bare shell shows.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().size > 2 }
        compose.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        val shown = compose.onAllNodes(isRoot()).fetchSemanticsNodes(false).flatMap(::texts)
        File(out, "texts.txt").writeText(shown.joinToString("\n") + "\n")
    }
}
