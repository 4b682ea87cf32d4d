package com.misalix.fluxdm

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Links that arrive from other apps: shares, views and the clipboard (this install has no licence). */
@RunWith(RobolectricTestRunner::class)
class IntakeTest {
    private val app = ApplicationProvider.getApplicationContext<FluxApp>()

    private fun share(text: String) = ActivityScenario.launch<ShareActivity>(
        Intent(app, ShareActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text))

    @Test
    fun sharedLinkWithoutLicenceIsHandedToMainActivity() {
        share("Have a look: https://example.com/files/report.pdf, it's short.")
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(Intent.ACTION_SEND, next.action)
        assertEquals("https://example.com/files/report.pdf", next.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun sharedTextWithoutALinkIsTurnedAway() {
        assertEquals(Lifecycle.State.DESTROYED, share("no link in here").state)
        assertEquals("There's no link to download in what was shared.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun copiedLinkIsOfferedOncePerLink() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "see https://example.com/a.zip now"))
        ActivityScenario.launch(MainActivity::class.java).use { it.onActivity { main ->
            main.onWindowFocusChanged(true)
            assertEquals("https://example.com/a.zip", app.prefs.getString("lastClipOffered"))
            app.prefs.update { it.copy(watchClipboard = false) }
            clipboard.setPrimaryClip(ClipData.newPlainText("x", "https://example.com/b.zip"))
            main.onWindowFocusChanged(true)
            assertEquals("https://example.com/a.zip", app.prefs.getString("lastClipOffered"))
        } }
    }
}
