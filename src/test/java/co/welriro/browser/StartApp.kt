package co.welriro.browser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import co.welriro.browser.browser.TabManager
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Start launcher: `mvn -q test -Dtest=StartApp`. Runs the real App and MainActivity, creates the
 * first profile through the Profiles screen on first run, prints the texts on screen and writes
 * a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-hdpi")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    @Test fun start() {
        rule.waitUntil(10_000) { texts().isNotEmpty() }
        if ("Create profile" in texts()) {
            rule.onNode(hasSetTextAction()).performTextInput("Boss")
            rule.onNodeWithText("Create profile").performClick()
            rule.waitUntil(10_000) { TabManager.active != null }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.waitForIdle()
        println("On screen: " + texts().joinToString(" | "))
        val view = rule.activity.window.decorView
        val png = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        File("target").mkdirs()
        File("target/start.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/start.png (tabs: ${TabManager.tabs.size})")
    }
}
