/*
 * Publishes a saved file, picking its category from name rather than the file.
 */
package com.misalix.fluxdm.engine

import java.io.File

internal fun DownloadManager.publishSaved(file: File, name: String) = Publisher.publish(
    app, file, name,
    Categories.fromFileName(name)
)
