/*
 * Downloads the video and audio parts at the same time and waits for both.
 */
package com.misalix.fluxdm.engine

import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun DownloadManager.runCapturedParts(
    video: FilePart,
    audio: FilePart,
    download: Download,
    dir: File,
    per: Int
) = coroutineScope {
    // coroutineScope returns only after both finish; if one throws, the other is cancelled and the
    // error propagates.
    listOf(video, audio)
        .map { part -> async { runCapturedPart(download, part, dir, per) } }
        .awaitAll()
}
