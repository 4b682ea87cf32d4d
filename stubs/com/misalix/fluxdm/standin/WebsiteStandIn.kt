/*
 * Stand-in for the FluxDM website (licence server and update server), which can't be reached
 * from here. It listens on 127.0.0.1; runs and tests point the app at it with the system property
 * "fluxdm.server" (see LicenseClient.server).
 *  - api/activate.php, api/validate.php, api/deactivate.php: always refuse, in the error JSON
 *    that LicenseClient reads. No key is ever accepted.
 *  - updates/<file>: serves the files of the folder it is given (latest.json and the APK).
 */
package com.misalix.fluxdm.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class WebsiteStandIn(private val updates: File? = null, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** What "fluxdm.server" is set to. */
    val base: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/") { ex ->
            ex.requestBody.readBytes()
            respond(ex, 403, "application/json",
                """{"error":"invalid_key","message":"This license key isn't valid. (The licence server here is a stand-in that accepts no key.)"}""")
        }
        server.createContext("/updates/") { ex ->
            val name = ex.requestURI.path.removePrefix("/updates/")
            val file = updates?.let { File(it, name) }?.takeIf { it.isFile && it.parentFile == updates }
            if (file == null) respond(ex, 404, "text/plain", "Not found")
            else respond(ex, 200, if (name.endsWith(".json")) "application/json" else "application/octet-stream", file.readBytes())
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun respond(ex: HttpExchange, code: Int, type: String, body: String) = respond(ex, code, type, body.toByteArray())

    private fun respond(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
