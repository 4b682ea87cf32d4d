/*
 * Maps a lazy-list index to the key of the item at that index; a non-Number argument makes the
 * cast throw.
 */
package com.misalix.fluxdm.ui

import kotlin.jvm.internal.Lambda

class DownloadsItemsKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Any?, Any?> {
    fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }

    override fun invoke(p1: Any?): Any? {
        return invoke((p1 as Number).toInt())
    }
}
