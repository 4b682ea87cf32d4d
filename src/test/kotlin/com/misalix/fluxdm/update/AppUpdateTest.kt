/*
 * Tests the app's update flow under Robolectric against a local HTTP server that serves a
 * temporary folder holding latest.json and an APK. The lazy website property writes those files,
 * starts the server and sets the "fluxdm.server" system property to its base URL, so each test
 * reaches it through release() before app.updates.check() runs. One test checks the downloaded
 * bytes and progress reports; the other clicks through UpdateDialog, first without and then with
 * install permission.
 */
package com.misalix.fluxdm.update

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.standin.WebsiteStandIn
import com.misalix.fluxdm.ui.UpdateDialog
import com.misalix.fluxdm.ui.theme.FluxTheme
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<FluxApp>()
    /**
     * A fixed seed gives the same 300,000 bytes on every run, and the tests compare downloaded
     * files against them byte for byte.
     */
    private val apk = Random(2).nextBytes(300_000)
    /**
     * The files are written before the server starts, and the property is set before check() reads
     * it.
     */
    private val website by lazy {
        File(folder.root, "FluxDM-2.1.0.apk").writeBytes(apk)
        File(folder.root, "latest.json").writeText(
            """{"version":"2.1.0","version_code":101,"notes":"Faster starts.","apk":"FluxDM-2.1.0.apk"}""")
        WebsiteStandIn(folder.root).also { System.setProperty("fluxdm.server", it.base) }
    }

    /**
     * This touches website, so a test that never used it still starts the server here just to stop
     * it.
     */
    @After
    fun stop() = website.stop()

    /**
     * website.let forces the lazy setup first, and !! fails the test when check() returns null.
     */
    private fun release() = website.let { runBlocking { app.updates.check() }!! }

    @Test
    fun releaseApkDownloadsWithProgress() {
        val info = release()
        assertEquals(website.base + "updates/FluxDM-2.1.0.apk", info.apkUrl)
        val seen = mutableListOf<Float>()
        val file = runBlocking { app.updates.download(info) { seen += it } }
        assertArrayEquals(apk, file.readBytes())
        // Needs at least two reports, each larger than the last, ending at exactly 1f; for
        // example, 0.5 then 1.0 passes, but 1.0 then 1.0 fails.
        assertTrue(seen.size > 1 && seen.zipWithNext().all { (a, b) -> a < b } && seen.last() == 1f)
    }

    @Test
    fun updateAsksForInstallPermissionThenHandsTheApkToTheInstaller() {
        val info = release()
        compose.setContent { FluxTheme("light") { UpdateDialog(info) {} } }
        // With installs not allowed, the click must open this app's unknown-sources settings
        // screen instead of the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        compose.onNodeWithText("Update").performClick()
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        assertEquals("package:com.misalix.fluxdm", ask.dataString)
        compose.onNodeWithText("Allow FluxDM to install apps", substring = true).assertExists()

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Update").performClick()
        var view: Intent? = null
        // Polls for up to 10,000 ms until a started activity is recorded, keeping it in view.
        compose.waitUntil(10_000) { shadowOf(app).nextStartedActivity?.also { view = it } != null }
        val install = view!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // FileProvider's "updates" path is the cache's updates/ folder (res/xml/file_paths.xml).
        assertEquals("content://com.misalix.fluxdm.files/updates/FluxDM-2.1.0.apk", install.dataString)
        // Without this read grant, the installer couldn't open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(app.cacheDir, "updates/FluxDM-2.1.0.apk").readBytes())
    }
}
