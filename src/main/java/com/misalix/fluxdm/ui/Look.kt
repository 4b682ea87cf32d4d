/*
 * Sealed set of four states: idle, checking, a problem with message and page flag, or found
 * LinkInfo.
 */
package com.misalix.fluxdm.ui

import com.misalix.fluxdm.engine.LinkInfo

internal sealed interface Look {
    data object Idle : Look

    data object Checking : Look

    data class Problem(
        val message: String,
        val page: Boolean,
    ) : Look

    data class Found(
        val info: LinkInfo,
    ) : Look
}
