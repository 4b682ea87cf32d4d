package com.misalix.fluxdm.engine

import kotlinx.coroutines.delay

/** One budget of bytes per second shared by every connection of every download. */
class SpeedLimiter {
    @Volatile private var bytesPerSecond = 0L
    private var allowance = 0.0
    private var last = System.nanoTime()

    /** 0 or less means no limit. */
    fun setBytesPerSecond(value: Long) {
        bytesPerSecond = value.coerceAtLeast(0)
    }

    /** Accounts for [n] bytes just read, waiting as long as they put the budget in debt. */
    suspend fun consume(n: Int) {
        val rate = bytesPerSecond
        if (rate <= 0) return
        val waitMs = synchronized(this) {
            val now = System.nanoTime()
            // At most one second of unused budget is saved up.
            allowance = (allowance + (now - last) / 1e9 * rate).coerceAtMost(rate.toDouble()) - n
            last = now
            if (allowance < 0) (-allowance * 1000 / rate).toLong() else 0L
        }
        if (waitMs > 0) delay(waitMs)
    }
}
