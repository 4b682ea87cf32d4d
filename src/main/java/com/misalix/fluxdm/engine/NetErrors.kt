/*
 * Turns an exception from a download into a sentence for the user that names the link's host. HTTP
 * status errors are split by code, and common socket and TLS failures are split by type. Anything
 * else falls back to the exception's message, or to its class name if it has none.
 */
package com.misalix.fluxdm.engine

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Turns raw network exceptions into plain, actionable sentences. */
object NetErrors {
    fun describe(e: Throwable, url: String): String {
        val host = Http.hostOf(url)
        return when (e) {
            is HttpStatusException -> when (e.code) {
                401, 403 -> "$host refused to send the file to FluxDM (${e.code}). The link may only work once or only inside the browser. Start the download again from the page."
                404, 410 -> "The link has expired or the file is gone (${e.code}). Start the download again from the page."
                429 -> "$host says too many requests (429). Wait a minute, or use fewer connections in Settings, then resume."
                in 500..599 -> "$host had a problem (${e.code}). Try resuming in a few minutes."
                else -> e.message ?: "The server answered ${e.code}."
            }
            is UnknownHostException -> "Couldn't find the server $host. Check your internet connection."
            is ConnectException -> "Couldn't connect to $host. If you use a VPN app, check that it's connected."
            is SocketTimeoutException -> "$host didn't answer in time. Resume to try again."
            is SSLException -> "The secure connection to $host failed."
            else -> e.message ?: e.javaClass.simpleName
        }
    }
}
