/*
 * Receives notification button broadcasts and forwards them to the app's downloads: PAUSE_ALL
 * calls pauseAll, RETRY starts the download named by the id extra and does nothing if that extra
 * is missing.
 */
package com.misalix.fluxdm.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.misalix.fluxdm.FluxApp

/** Handles notification action buttons. */
class NotificationActions : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as FluxApp
        when (intent.action) {
            PAUSE_ALL -> app.downloads.pauseAll()
            RETRY -> intent.getStringExtra("id")?.let { app.downloads.start(it) }
        }
    }

    companion object {
        const val PAUSE_ALL = "com.misalix.fluxdm.PAUSE_ALL"
        const val RETRY = "com.misalix.fluxdm.RETRY"
    }
}
