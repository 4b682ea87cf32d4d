/*
 * Serves a small local site for yt-dlp: a page with two video sources, a page without video, and
 * the two MP4 files. ffmpeg makes the files once per test process. Any other path goes to the
 * caller's routes. Tests call start for a running server and html to build page responses.
 */
package com.misalix.fluxdm.engine

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A video page on 127.0.0.1 for yt-dlp's generic extractor: two qualities made by ffmpeg, plus what [more] serves. */
object VideoPage {
    /**
     * Made on first use. ffmpeg must be on the PATH, and each clip (2 s, 10 fps, H.264 and AAC)
     * fails the check if ffmpeg exits nonzero.
     */
    private val dir: File by lazy {
        Files.createTempDirectory("page").toFile().also { d ->
            for ((name, size) in listOf("clip.mp4" to "320x240", "small.mp4" to "256x144")) {
                val code = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=$size:rate=10:duration=2",
                    "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac",
                    "-shortest", File(d, name).path).inheritIO().start().waitFor()
                check(code == 0) { "ffmpeg made no $name" }
            }
        }
    }
    /**
     * Read from disk on every access.
     */
    val clip: ByteArray get() = File(dir, "clip.mp4").readBytes()

    /**
     * Returns a server that is already started. Unknown paths go to more, and to a 404 when more
     * returns null.
     */
    fun start(more: MockWebServer.(path: String) -> MockResponse? = { null }): MockWebServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Clip bodies are throttled to 4,096 bytes per 100 ms, about 40 KB/s, so a download
            // stays in progress long enough to pause.
            override fun dispatch(request: RecordedRequest): MockResponse = when (val p = request.path!!) {
                "/page.html" -> html("<title>My Clip</title><video controls><source src=\"clip.mp4\" type=\"video/mp4\" res=\"240\">" +
                    "<source src=\"small.mp4\" type=\"video/mp4\" res=\"144\"></video>")
                "/plain.html" -> html("<title>Nothing</title><p>No video here.</p>")
                "/clip.mp4", "/small.mp4" -> MockResponse().setHeader("Content-Type", "video/mp4")
                    .setBody(Buffer().write(File(dir, p.drop(1)).readBytes())).throttleBody(4096, 100, TimeUnit.MILLISECONDS)
                else -> more(p) ?: MockResponse().setResponseCode(404)
            }
        }
        start()
    }

    fun html(body: String): MockResponse =
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body>$body</body></html>")
}
