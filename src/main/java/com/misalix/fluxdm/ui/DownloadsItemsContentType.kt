/*
 * Maps a lazy-list index to the content type of the item at that index; a non-Number argument
 * makes the cast throw.
 */
package com.misalix.fluxdm.ui

import kotlin.jvm.internal.Lambda

class DownloadsItemsContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Any?, Any?> {
    fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

    override fun invoke(p1: Any?): Any? {
        return invoke((p1 as Number).toInt())
    }
}
