/*
 * Waits 1.5 seconds, then calls the manager's schedule.
 */
package com.misalix.fluxdm.engine

import kotlinx.coroutines.delay

internal suspend fun DownloadManager.scheduleAfterDelay() {
    delay(1500)
    schedule()
}
