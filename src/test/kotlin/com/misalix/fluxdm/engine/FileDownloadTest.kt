package com.misalix.fluxdm.engine

import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.misalix.fluxdm.FluxApp
import java.io.ByteArrayOutputStream
import kotlin.random.Random
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileDownloadTest {
    private val app = ApplicationProvider.getApplicationContext<FluxApp>()
    private val server = MockWebServer()
    private val bytes = Random(1).nextBytes(3_500_000)

    @After
    fun stop() = server.shutdown()

    private fun serveRanges() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val range = request.getHeader("Range") ?: return MockResponse().setBody(Buffer().write(bytes))
                val (a, b) = range.removePrefix("bytes=").split('-')
                val from = a.toInt(); val to = b.toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
                return MockResponse().setResponseCode(206)
                    .setHeader("Content-Range", "bytes $from-$to/${bytes.size}")
                    .setBody(Buffer().write(bytes, from, to - from + 1))
            }
        }
    }

    private fun waitFor(id: String, status: Status): DownloadUi {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            val d = app.downloads.get(id)!!
            if (d.status == status) return d
            Thread.sleep(50)
        }
        error("still ${app.downloads.get(id)}")
    }

    @Test
    fun rangedDownloadIsSavedIntoDownloads() {
        serveRanges()
        server.start()
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved)
        val id = app.downloads.add(NewDownload(server.url("/files/report.pdf").toString(), "report.pdf",
            totalBytes = bytes.size.toLong(), resumable = true))
        val d = waitFor(id, Status.Done)
        assertArrayEquals(bytes, saved.toByteArray())
        assertEquals("report.pdf", d.fileName)
        assertEquals(4, server.requestCount)
    }
}
