/*
 * Shared singleton function that ignores its argument and always returns null.
 */
package com.misalix.fluxdm.ui

import kotlin.jvm.internal.Lambda

class DownloadsItemsNoKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = DownloadsItemsNoKey()
    }
}
