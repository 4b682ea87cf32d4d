/*
 * Applies each emitted Settings by updating the limiter's rate, then rescheduling downloads.
 */
package com.misalix.fluxdm.engine

import com.misalix.fluxdm.Settings
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(private val manager: DownloadManager) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        // Converts KB/s to bytes, e.g. 500 becomes 512000; the Long literal keeps the product
        // Long.
        manager.limiter.setBytesPerSecond(value.speedLimitKBps * 1024L)
        manager.schedule()
    }
}
