package com.misalix.fluxdm

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.misalix.fluxdm.engine.DownloadManager
import com.misalix.fluxdm.engine.YtDlp
import com.misalix.fluxdm.license.LicenseClient
import com.misalix.fluxdm.update.Updater
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** Creates and holds the app's parts; every screen and service reaches them through `application as FluxApp`. */
class FluxApp : Application() {

    lateinit var prefs: Prefs
        private set
    lateinit var http: OkHttpClient
        private set
    lateinit var license: LicenseClient
        private set
    lateinit var downloads: DownloadManager
        private set
    lateinit var updates: Updater
        private set

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        http = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        license = LicenseClient(this, http)
        downloads = DownloadManager(this)
        updates = Updater(this)

        // The channels DownloadService ("progress") and Notifier ("done") post to.
        getSystemService(NotificationManager::class.java)?.createNotificationChannels(listOf(
            NotificationChannel("progress", getString(R.string.channel_progress), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("done", getString(R.string.channel_done), NotificationManager.IMPORTANCE_DEFAULT),
        ))

        // yt-dlp starts off the main thread, then refreshes itself when it is over a day old.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            YtDlp.init(this@FluxApp)
            YtDlp.autoUpdate(this@FluxApp, 24 * 3_600_000L)
        }
    }
}
