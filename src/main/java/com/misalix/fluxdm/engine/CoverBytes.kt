/*
 * Returns the response body as bytes on success, or null otherwise.
 */
package com.misalix.fluxdm.engine

import okhttp3.Response

internal fun Response.coverBytes(): ByteArray? =
    if (isSuccessful) body?.bytes() else null
