package com.misalix.fluxdm

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.misalix.fluxdm.standin.WebsiteStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start (./start.sh): does the host's part only. Android would launch the activity;
 * here Robolectric does, with the real FluxApp and the website stand-in on 127.0.0.1. It prints
 * the texts on the screen and, where native graphics run (-Drobolectric.graphicsMode=NATIVE),
 * saves target/screenshots/<name>.png. An activity the app starts is launched in turn.
 * Properties: launch.share (text to share to ShareActivity; MainActivity otherwise),
 * launch.key (typed into the licence key field, then Activate is tapped).
 * Its name doesn't end in "Test", so the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val website = WebsiteStandIn()
        System.setProperty("fluxdm.server", website.base)
        val app = ApplicationProvider.getApplicationContext<FluxApp>()
        val share = System.getProperty("launch.share")
        var intent: Intent? = if (share == null) Intent(app, MainActivity::class.java)
        else Intent(app, ShareActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, share)
        var n = 0
        while (intent != null) {
            val name = intent.component?.shortClassName?.removePrefix(".") ?: intent.action.orEmpty()
            println("== launching $name " + listOfNotNull(intent.action, intent.getStringExtra(Intent.EXTRA_TEXT)).joinToString(" "))
            ActivityScenario.launch<Activity>(intent)
            compose.waitForIdle()
            System.getProperty("launch.key")?.let { key ->
                val field = compose.onAllNodes(hasSetTextAction() and hasText("License key"))
                if (field.fetchSemanticsNodes().isNotEmpty()) {
                    field[0].performTextInput(key)
                    compose.onNode(hasText("Activate") and androidx.compose.ui.test.hasClickAction()).performClick()
                    compose.waitUntil(10_000) { compose.onAllNodes(hasText("Activating…")).fetchSemanticsNodes().isEmpty() }
                }
            }
            printTexts()
            screenshot("${++n}-$name")
            // Only the app's own activities are followed (not, say, the permission prompt).
            do intent = shadowOf(app).nextStartedActivity while (intent != null && intent.component?.packageName != app.packageName)
        }
        website.stop()
    }

    private fun printTexts() {
        fun walk(node: SemanticsNode) {
            val texts = (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) } ?: emptyList()) +
                (node.config.getOrNull(SemanticsProperties.Text) ?: emptyList())
            texts.map { it.text }.filter { it.isNotBlank() }.forEach { println("  $it") }
            node.children.forEach(::walk)
        }
        runCatching { compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk) }
            .onFailure { println("  (nothing on screen)") }
    }

    /** Draws every window holding a compose root into one PNG (compose's captureToImage times out here). */
    private fun screenshot(name: String) {
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val windows = runCatching { compose.onAllNodes(isRoot()).fetchSemanticsNodes() }.getOrDefault(emptyList())
            .map { (it.root as ViewRootForTest).view.rootView }.distinct()
        val base = windows.firstOrNull() ?: return
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        windows.forEach { v ->
            val loc = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(loc[0].toFloat(), loc[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${out.path}")
    }
}
