/*
 * Runs one captured part through a FileTask that writes to dir under the part's own name.
 */
package com.misalix.fluxdm.engine

import java.io.File

internal suspend fun DownloadManager.runCapturedPart(
    download: Download,
    part: FilePart,
    dir: File,
    per: Int
) {
    // The manager's limiter is passed in, so parts running together share one rate.
    FileTask(
        app.http, download, part, File(dir, part.name),
        per, limiter
    ).runWithFallback()
}
