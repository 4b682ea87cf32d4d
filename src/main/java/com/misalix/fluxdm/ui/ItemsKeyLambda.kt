package com.misalix.fluxdm.ui

import com.misalix.fluxdm.browser.Sniffed

/** Key of the sniffed-media `items` list: the key of the item at an index. */
internal class ItemsKeyLambda(
    private val key: (Sniffed) -> Any,
    private val items: List<Sniffed>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
