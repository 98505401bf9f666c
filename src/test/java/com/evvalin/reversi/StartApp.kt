/*
 * Drives the app through the same opening steps as MainActivityStartTest, then lets it settle for
 * a configurable stretch of real time and reports what is on screen. The StandInServerRule has
 * order 0, so the server is up before the compose rule launches the activity. Results go to stdout
 * and to a PNG file.
 */
package com.evvalin.reversi

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evvalin.reversi.ui.StandInServerRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its host does: MainActivity under Robolectric, with the stand-in server
 * running and the app pointed at it. After the splash the camera permission is granted on the
 * permissions page, then the screen's texts are printed and a screenshot is saved to
 * target/screenshot.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.mainClock.advanceTimeBy(2_000)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText(AppText.string(R.string.scanner_permission_allow)).performClick()
        // The wait comes from the system property evvalin.startWaitMillis; a missing or
        // non-numeric value gives 3,000 ms, so -Devvalin.startWaitMillis=abc still waits 3 s.
        val waitMillis = System.getProperty("evvalin.startWaitMillis")?.toLongOrNull() ?: 3_000L
        val until = System.currentTimeMillis() + waitMillis
        // Wall-clock time, not the compose clock, bounds this loop. waitForIdle lets pending
        // recompositions and effects run, and the 50 ms sleep gives work on other threads time to
        // progress between checks.
        while (System.currentTimeMillis() < until) {
            compose.waitForIdle()
            Thread.sleep(50)
        }
        println("== stand-in server: ${server.server.httpsBaseUrl} ==")
        println("== screen texts ==")
        // Every root is walked, so texts in dialogs or popups, which have their own compose root,
        // are printed too.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> printTexts(root) }
        val view = compose.activity.window.decorView
        // NATIVE graphics mode, set on the class, makes view.draw render real pixels into this
        // ARGB_8888 bitmap, which is sized to the laid-out decor view.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and outputStream does not create missing
        // parent directories, so target must already exist.
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${file.absolutePath} ==")
    }

    /**
     * Walks the tree depth first: a node's own Text values (a list, since a node can carry
     * several) are printed before those of its children.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }
}
