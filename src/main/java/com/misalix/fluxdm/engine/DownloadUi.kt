package com.misalix.fluxdm.engine

/** Everything the UI needs to render one item — safe to put in a StateFlow. */
data class DownloadUi(
    val id: String,
    val url: String,
    val fileName: String,
    val category: String,
    val kind: Kind,
    val status: Status,
    val totalBytes: Long,
    val downloadedBytes: Long,
    val speed: Double,
    val error: String?,
    val note: String?,
    val qualityLabel: String?,
    val savedUri: String?,
    val savedPath: String?,
    val createdAt: Long,
    val finishedAt: Long,
    val connections: Int,
    val resumable: Boolean,
    val segments: List<SegmentUi>,
    /** Indeterminate progress in 0..1, or -1 when unknown. Used only when the total size is unknown. */
    val fraction: Float = -1f,
) {
    val progress: Float
        get() = when {
            status == Status.Done -> 1f
            totalBytes > 0 -> (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
            fraction >= 0f -> fraction.coerceIn(0f, 1f)
            else -> 0f
        }

    val etaSeconds: Long
        get() = if (speed > 1 && totalBytes > 0) ((totalBytes - downloadedBytes) / speed).toLong() else -1L

    val isActive: Boolean
        get() = status == Status.Connecting || status == Status.Downloading || status == Status.Merging
}
