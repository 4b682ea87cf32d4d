/*
 * Keeps one foreground progress notification covering all active downloads. Each start command
 * reposts it from the app's current download list. The first start also launches a once-a-second
 * loop on the main thread. That loop refreshes the notification while downloads are active and
 * stops the service after two idle ticks in a row. build folds the active items into byte totals,
 * speed, remaining time and a percentage.
 */
package com.misalix.fluxdm.service

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.R
import com.misalix.fluxdm.engine.DownloadUi
import com.misalix.fluxdm.engine.Status
import com.misalix.fluxdm.engine.formatBytes
import com.misalix.fluxdm.engine.formatDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Foreground service showing a single aggregate progress notification while
 *  downloads run. It stops itself shortly after all downloads finish. */
class DownloadService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Guards against starting a second polling loop when further start commands arrive.
     */
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as FluxApp
        val initial = app.downloads.ui.value
        // Runs on every start command, so each one posts a fresh notification; the data-sync type
        // is passed only on Q and later.
        ServiceCompat.startForeground(
            this,
            Notifier.PROGRESS_ID,
            build(initial),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            else 0,
        )
        if (!started) {
            started = true
            scope.launch {
                // Stop after two consecutive idle ticks.
                var idleTicks = 0
                while (isActive) {
                    delay(1_000)
                    val ui = app.downloads.ui.value
                    // With the one-second delay, the service stops about two seconds after the
                    // last active download ends; any activity resets the count.
                    if (!app.downloads.hasActive) {
                        if (++idleTicks >= 2) {
                            stopSelf()
                            break
                        }
                    } else {
                        // Without permission the update is skipped, but idleTicks still resets, so
                        // the service stays alive.
                        if (canNotify()) {
                            NotificationManagerCompat.from(this@DownloadService)
                                .notify(Notifier.PROGRESS_ID, build(ui))
                        }
                        idleTicks = 0
                    }
                }
            }
        }
        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY
    }

    /**
     * Below Tiramisu no runtime permission is required to post notifications.
     */
    private fun canNotify(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun build(items: List<DownloadUi>): Notification {
        val active = items.filter { it.isActive }
        val totalBytes = active.sumOf { it.totalBytes.coerceAtLeast(0L) }
        // Items of unknown size add no done bytes, so done cannot outrun the total: 50/100 plus
        // 30/unknown gives 50 of 100.
        val doneBytes = active.sumOf { if (it.totalBytes > 0) it.downloadedBytes else 0L }
        val speed = active.sumOf { it.speed }
        val title = when (active.size) {
            0 -> "FluxDM"
            1 -> active[0].fileName
            else -> "Downloading ${active.size} files"
        }
        val text = buildString {
            if (totalBytes > 0) append("${formatBytes(doneBytes)} of ${formatBytes(totalBytes)}")
            if (speed > 1) append("  ·  ${formatBytes(speed.toLong())}/s")
            if (speed > 1 && totalBytes > 0) {
                // Remaining bytes over summed speed: total 100, done 40, speed 20 gives 3.
                val eta = ((totalBytes - doneBytes) / speed).toLong()
                append("  ·  ${formatDuration(eta)} left")
            }
            // Stays empty only when no size is known and speed is at most 1, so a status
            // placeholder fills it.
            if (isEmpty()) append(
                if (active.any { it.status == Status.Merging }) "Joining picture and sound…"
                else "Connecting…",
            )
        }
        // 50 of 200 bytes gives 25; with no known size it falls back to the first active item's
        // progress fraction.
        val progress = if (totalBytes > 0) ((doneBytes * 100) / totalBytes).toInt()
        else active.firstOrNull()?.let { (it.progress * 100).toInt() } ?: 0
        // The bar is indeterminate only when no size is known and no active item reports progress.
        val indeterminate = totalBytes <= 0 && active.none { it.progress > 0f }
        // Ongoing, silent and alert-once keep the per-second updates quiet, and IMMEDIATE shows
        // the foreground notification without delay.
        return NotificationCompat.Builder(this, "progress")
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle(title)
            .setContentText(text)
            .setProgress(100, progress, indeterminate)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(Notifier.openApp(this))
            .addAction(0, "Pause all", Notifier.action(this, NotificationActions.PAUSE_ALL))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    override fun onDestroy() {
        // Stops the polling loop so it cannot post or call stopSelf after destruction.
        scope.cancel()
        super.onDestroy()
    }
}
