/*
 * Renders one filter chip for the category at a lazy-list index, labelled with how many downloads
 * match it. Whether the chip is selected is read from the shared filter state. The click action
 * comes from downloadsFilterAction and is remembered per filter and category, so recompositions
 * reuse it.
 */
package com.misalix.fluxdm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.misalix.fluxdm.engine.DownloadUi
import com.misalix.fluxdm.engine.Status
import com.misalix.fluxdm.ui.theme.Flux
import kotlin.jvm.internal.Lambda

class DownloadsItemsContent(private val items: List<String>, private val downloads: List<DownloadUi>, private val filter: MutableState<String>) : Lambda<Unit>(4), @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val cat = items[i]
        // Downloading counts every status except Done, and Other also counts Images; with one Done
        // and two other downloads, Downloading shows 2 and Finished shows 1.
        val n = when (cat) {
            "All" -> downloads.size
            "Downloading" -> downloads.count { download -> download.status != Status.Done }
            "Finished" -> downloads.count { download -> download.status == Status.Done }
            "Other" -> downloads.count { download -> download.category == "Other" || download.category == "Images" }
            else -> downloads.count { download -> download.category == cat }
        }
        // Chips are shown for non-empty categories, "All" and the currently selected filter
        if (n > 0 || cat == "All" || cat == filter.value) {
            val selected = filter.value == cat
            val filterAction = remember(filter, cat) { downloadsFilterAction(cat, filter) }
            FilterChip(selected = selected, onClick = filterAction, label = { downloadsFilterLabel(cat, n) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Flux.colors.accentSoft, selectedLabelColor = Flux.colors.accent))
        }
    }
}
