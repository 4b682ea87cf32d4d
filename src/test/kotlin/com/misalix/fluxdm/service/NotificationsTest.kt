/*
 * Runs real downloads against a MockWebServer and reads the notifications they post through
 * Robolectric's shadows. The server answers every request with whatever the volatile answer field
 * holds, so a test can change it mid-run and make one download first fail and then succeed.
 * eventually polls a condition while idling the main looper, and waitFor applies it to a
 * download's DownloadUi, so each check runs only once the engine's background work has reached the
 * wanted state. One test covers the foreground progress notification and its Pause all action; the
 * other covers the failed and done notifications, both posted under the download id's hashCode.
 */
package com.misalix.fluxdm.service

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.engine.DownloadUi
import com.misalix.fluxdm.engine.NewDownload
import com.misalix.fluxdm.engine.Status
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** DownloadService's progress notification, and the done / failed notifications with their actions. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = ApplicationProvider.getApplicationContext<FluxApp>()
    private val server = MockWebServer()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /** What the server answers to every request. */
    @Volatile private var answer = MockResponse().setResponseCode(404)

    @Before
    fun start() {
        // Granted before any download starts, so the service is allowed to post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.dispatcher = object : Dispatcher() {
            // answer is read on every request, so a new value assigned on the test thread applies
            // to the next request; @Volatile makes that write visible to the server's thread.
            override fun dispatch(request: RecordedRequest) = answer
        }
        server.start()
        // Writes opened on the Downloads item URI ending in 1 go to an in-memory stream.
        shadowOf(app.contentResolver).registerOutputStream(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), ByteArrayOutputStream())
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Returns the first non-null result of what, trying for up to 20 seconds. Each round idles the
     * main looper first, so work posted there runs before the check, then sleeps 50 ms; at the
     * deadline it fails with "timed out".
     */
    private fun <T> eventually(what: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(50)
        }
        error("timed out")
    }

    /**
     * get(id)!! fails at once for an unknown id; takeIf turns a false check into null, so polling
     * goes on until the check holds, and the matching snapshot is returned.
     */
    private fun waitFor(id: String, check: (DownloadUi) -> Boolean) = eventually { app.downloads.get(id)!!.takeIf(check) }

    @Test
    fun serviceShowsTheTotalWithPauseAllAndStopsWhenIdle() {
        // 2,000,000 bytes at 32 KB per 100 ms is about 320 KB/s, roughly six seconds of transfer,
        // which leaves time to read progress and to pause.
        answer = MockResponse().setBody(Buffer().write(ByteArray(2_000_000)))
            .throttleBody(32 * 1024, 100, TimeUnit.MILLISECONDS)
        val id = app.downloads.add(NewDownload(server.url("/big.iso").toString(), "big.iso"))
        waitFor(id) { it.downloadedBytes > 0 }
        assertEquals(DownloadService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // A separate instance built and started by Robolectric, whose foreground notification can
        // then be read from its shadow.
        val service = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1).get()
        val progress = shadowOf(service).lastForegroundNotification
        assertEquals("big.iso", progress.extras.getString(NotificationCompat.EXTRA_TITLE))
        // 2,000,000 / 1,048,576 ≈ 1.91, shown as 1.9 MB.
        assertTrue(progress.extras.getString(NotificationCompat.EXTRA_TEXT)!!.contains(" of 1.9 MB"))
        assertEquals("Pause all", progress.actions.single().title)

        progress.actions.single().actionIntent.send()
        waitFor(id) { it.status == Status.Paused }
        // Moves the main looper's clock three seconds ahead so that delayed work posted there runs
        // before the stop is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun failedNotificationRetriesAndDoneNotificationOpensTheFile() {
        val id = app.downloads.add(NewDownload(server.url("/notes.txt").toString(), "notes.txt"))
        // Under the default 404 answer the download fails, and its notification is looked up by
        // id.hashCode().
        val failed = eventually { notifications.getNotification(id.hashCode()) }
        assertEquals("Couldn't download notes.txt", failed.extras.getString(NotificationCompat.EXTRA_TITLE))

        // Set before Try again is sent, so the retry's request receives this body.
        answer = MockResponse().setBody("hello")
        failed.actions.single { it.title == "Try again" }.actionIntent.send()
        val done = waitFor(id) { it.status == Status.Done }
        // Polls until the notification under the same id has a content intent carrying data, which
        // is the done notification's open intent.
        val open = eventually { shadowOf(notifications.getNotification(id.hashCode()).contentIntent).savedIntent.takeIf { it.data != null } }
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(done.savedUri, open.data.toString())
        assertEquals("text/plain", open.type)
    }
}
