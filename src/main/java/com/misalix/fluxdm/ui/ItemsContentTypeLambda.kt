package com.misalix.fluxdm.ui

import com.misalix.fluxdm.browser.Sniffed

/**
 * Content type of the item at an index of the same items list.
 */
internal class ItemsContentTypeLambda(
    private val contentType: (Sniffed) -> Any?,
    private val items: List<Sniffed>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
