/*
 * Runs Spotify links through the app's link probe and Spotify reader entirely on this machine. An
 * interceptor sends open.spotify.com requests to a local VideoPage server. That server's extra
 * routes answer embed pages carrying the entity JSON, plus a small cover image. The album test
 * then downloads an MP3 from the local video page with the first track's tags and walks the ID3
 * frames in the saved bytes.
 */
package com.misalix.fluxdm.engine

import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.misalix.fluxdm.FluxApp
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpotifyTest {
    private val app = ApplicationProvider.getApplicationContext<FluxApp>()
    /**
     * Cover image bytes; the APIC frame must end with exactly these.
     */
    private val cover = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
    private val server: MockWebServer = VideoPage.start { path ->
        when (path) {
            "/cover.png" -> MockResponse().setBody(Buffer().write(cover))
            "/embed/album/4aawyAB9vmqN3uQ7FjRGTy" -> embed("""{"type":"album","name":"Night Songs","coverArt":{"sources":[
                {"url":"COVER?small","width":64},{"url":"COVER","width":640}]},"trackList":[
                {"title":"First Light","subtitle":"The Locals","duration":200000},
                {"title":"Second Wind","subtitle":"The Locals,\u00a0Guest","duration":180000}]}""")
            "/embed/playlist/37i9dQZF1DXcBWIGoYBM5M" -> embed("""{"type":"playlist","name":"Mix","trackList":[
                {"title":"Song","subtitle":"Band"}]}""")
            "/embed/track/11dFghVXANMlKmJXsNCbNl" -> embed("""{"type":"track","name":"Solo","artists":[{"name":"A"},{"name":"B"}],"duration":1000}""")
            else -> null
        }
    }
    // Spotify's own address, sent to the local server.
    private val http = app.http.newBuilder().addInterceptor { chain ->
        val url = chain.request().url
        chain.proceed(chain.request().newBuilder()
            .url(if (url.host == "open.spotify.com") url.newBuilder().scheme("http").host("127.0.0.1").port(server.port).build() else url)
            .build())
    }.build()

    /**
     * Nests the entity under props.pageProps.state.data.entity in a __NEXT_DATA__ script, after
     * replacing COVER with the served cover URL. The 64-wide source becomes that URL plus ?small.
     */
    private fun embed(entity: String) = VideoPage.html("""<script id="__NEXT_DATA__" type="application/json">""" +
        JSONObject().put("props", JSONObject().put("pageProps", JSONObject().put("state", JSONObject().put("data",
            JSONObject().put("entity", JSONObject(entity.replace("COVER", server.url("/cover.png").toString()))))))) + "</script>")

    @After
    fun stop() = server.shutdown()

    @Test
    fun albumLinkBecomesTaggedMp3sFoundThroughYtDlpsSearch() {
        val info = runBlocking { LinkProbe(app, http).probe("https://open.spotify.com/album/4aawyAB9vmqN3uQ7FjRGTy?si=x") }
        assertEquals(listOf("mp3"), info.options.map { it.id })
        assertEquals("Night Songs", info.fileName)
        val first = info.tracks[0]
        // The expected cover is the 640-wide source's URL.
        assertEquals(TrackMeta("First Light", "The Locals", "Night Songs", server.url("/cover.png").toString(), 200000), first)
        // The second track's no-break space after the comma comes out as a plain space in its
        // search.
        assertEquals(listOf("ytsearch1:The Locals - First Light", "ytsearch1:The Locals, Guest - Second Wind"), info.tracks.map { it.searchUrl })

        // Any finished MP3 that carries a track's tags gets them, with its cover, in the saved bytes.
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved)
        val id = app.downloads.add(NewDownload(server.url("/page.html").toString(), "The Locals - First Light.mp3",
            kind = Kind.Site, format = "mp3", meta = first))
        val until = System.currentTimeMillis() + 60_000
        // Idles the main looper and polls every 20 ms until Done or Failed, or until 60 s have
        // passed.
        while (app.downloads.get(id)!!.status.let { it != Status.Done && it != Status.Failed } && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertEquals(Status.Done, app.downloads.get(id)!!.status)
        val mp3 = saved.toByteArray()
        assertEquals("ID3", String(mp3, 0, 3))
        // The ID3v2 header is 10 bytes, with the tag size stored 7 bits per byte in bytes 6 to 9.
        // Bytes 0, 0, 2, 1 would give 2 × 128 + 1 = 257, so end = 267, the first byte after the
        // tag.
        val end = 10 + (mp3[6].toInt() shl 21 or (mp3[7].toInt() shl 14) or (mp3[8].toInt() shl 7) or mp3[9].toInt())
        val frames = mutableMapOf<String, ByteArray>()
        var at = 10
        while (at < end) {
            // Each frame has a 4-byte ID, a 4-byte big-endian size and 2 flag bytes, then size
            // bytes of content.
            val size = ByteBuffer.wrap(mp3, at + 4, 4).int
            frames[String(mp3, at, 4)] = mp3.copyOfRange(at + 10, at + 10 + size)
            at += 10 + size
        }
        // Text frame content is encoding byte 1 (UTF-16 with byte order mark), the little-endian
        // mark FF FE, then the text in UTF-16LE.
        fun text(s: String) = byteArrayOf(1, 0xFF.toByte(), 0xFE.toByte()) + s.toByteArray(Charsets.UTF_16LE)
        assertArrayEquals(text("First Light"), frames["TIT2"])
        assertArrayEquals(text("The Locals"), frames["TPE1"])
        assertArrayEquals(text("Night Songs"), frames["TALB"])
        // APIC content is encoding 0, then the MIME type image/png and a zero byte, picture type 3
        // (front cover), an empty description's zero byte, and the image.
        assertArrayEquals("\u0000image/png\u0000\u0003\u0000".toByteArray() + cover, frames["APIC"])
        // 0xFF right after the tag is the first byte of an MPEG audio frame sync.
        assertEquals(0xFF, mp3[end].toInt() and 0xFF)
    }

    @Test
    fun playlistAndTrackLinksReadTheirSongs() = runBlocking {
        // The playlist entity has no cover and no album name, so album is empty and cover null.
        val mix = Spotify.fetch(http, "https://open.spotify.com/playlist/37i9dQZF1DXcBWIGoYBM5M")
        assertEquals(SpotifyCollection("playlist", "Mix", listOf(TrackMeta("Song", "Band", "", null))), mix)
        // The spotify:track: URI form is read as well; its artists are joined with a comma and a
        // space.
        val solo = Spotify.fetch(http, "spotify:track:11dFghVXANMlKmJXsNCbNl")
        assertEquals(listOf(TrackMeta("Solo", "A, B", "", null, 1000)), solo.tracks)
    }
}
