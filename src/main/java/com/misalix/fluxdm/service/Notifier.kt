/*
 * Builds and posts the per-download completion and failure notifications, and supplies the
 * PendingIntents they use. Both post on the "done" channel under the download id's hash code, so a
 * later result for the same download replaces the earlier notification, and cancel removes
 * whichever one is showing. Both return early when notifications are not permitted.
 */
package com.misalix.fluxdm.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.misalix.fluxdm.MainActivity
import com.misalix.fluxdm.R
import com.misalix.fluxdm.engine.Download
import com.misalix.fluxdm.engine.Publisher
import com.misalix.fluxdm.engine.formatBytes

/**
 * Notification surfaces outside the foreground-service progress notification:
 * a per-download "finished" notification and a per-download failure
 * notification with a retry action.
 */
object Notifier {

    const val PROGRESS_ID = 1

    fun openApp(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * The request code is the hash of action plus id, so each action and download pair gets its
     * own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of a matching one. A null id
     * concatenates as "null".
     */
    fun action(context: Context, action: String, id: String? = null): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            (action + id).hashCode(),
            Intent(context, NotificationActions::class.java)
                .setAction(action)
                .apply { id?.let { putExtra("id", it) } },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Below API 33 no runtime permission exists, so this is true. From API 33 on,
     * POST_NOTIFICATIONS must be granted.
     */
    private fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** One completion -> one notification keyed by the download id. */
    fun done(context: Context, d: Download) {
        if (!allowed(context)) return
        // Tapping opens the saved file when it has a URI; otherwise it opens the app.
        val savedUri = d.savedUri?.let { Uri.parse(it) }
        val open = if (savedUri != null) {
            // The id hash as request code keeps each download's view intent separate. The
            // read-grant flag lets the chosen viewer open the content URI.
            PendingIntent.getActivity(
                context,
                d.id.hashCode(),
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(savedUri, Publisher.mimeOf(d.fileName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                PendingIntent.FLAG_IMMUTABLE,
            ) ?: openApp(context)
        } else {
            openApp(context)
        }
        // The text shows the folder: a saved path of "/storage/emulated/0/Download/FluxDM/a.zip"
        // becomes "/storage/emulated/0/Download/FluxDM". A null path shows "Download/FluxDM".
        val n = NotificationCompat.Builder(context, "done")
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle(d.fileName)
            .setContentText("Downloaded · ${formatBytes(d.totalBytes)} · in ${d.savedPath?.substringBeforeLast('/') ?: "Download/FluxDM"}")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // runCatching swallows any exception from notify, so a failed post never reaches the
        // caller.
        runCatching { NotificationManagerCompat.from(context).notify(d.id.hashCode(), n) }
    }

    /** The descriptive failure — what went wrong, with a way to retry. */
    fun failed(context: Context, d: Download) {
        if (!allowed(context)) return
        // This uses the same channel and id key as done, so it replaces any earlier notification
        // for this download. The retry action passes the id on to NotificationActions.
        val n = NotificationCompat.Builder(context, "done")
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle("Couldn't download ${d.fileName}")
            .setContentText(d.error)
            .setStyle(NotificationCompat.BigTextStyle().bigText(d.error))
            .setContentIntent(openApp(context))
            .addAction(0, "Try again", action(context, NotificationActions.RETRY, d.id))
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(d.id.hashCode(), n) }
    }

    /** Dismisses the download's notification. */
    fun cancel(context: Context, d: Download) {
        // Unlike done and failed, this runs without a permission check.
        NotificationManagerCompat.from(context).cancel(d.id.hashCode())
    }
}
