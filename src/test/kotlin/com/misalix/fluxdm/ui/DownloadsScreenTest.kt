/*
 * Composes DownloadsScreen and DetailsSheet from hand-built DownloadUi rows, and every callback
 * appends a short string to calls, so a single assertEquals checks which callbacks fired and in
 * what order. row fills DownloadUi's positional constructor with the same values each time except
 * for id, name, category, status, the byte counts, the speed and the error. The four rows cover
 * Done, Downloading, Paused and Failed, and the tests run on a fixed 411 by 891 dp screen.
 */
package com.misalix.fluxdm.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.misalix.fluxdm.engine.DownloadUi
import com.misalix.fluxdm.engine.Kind
import com.misalix.fluxdm.engine.Status
import com.misalix.fluxdm.ui.theme.FluxTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The download list and the details sheet, composed with rows in each status. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DownloadsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val calls = mutableListOf<String>()

    /**
     * total defaults to 2,000,000 bytes; the remaining positional values, including the saved
     * content URI, are the same for every row.
     */
    private fun row(id: String, name: String, category: String, status: Status, total: Long = 2_000_000,
                    done: Long = 0, speed: Double = 0.0, error: String? = null) = DownloadUi(
        id, "https://example.com/$name", name, category, Kind.File, status, total, done, speed, error, null, null,
        "content://media/external/downloads/9", null, 0, 0, 2, true, emptyList())

    private val rows = listOf(
        row("a", "film.mp4", "Video", Status.Done, done = 2_000_000),
        row("b", "paper.pdf", "Documents", Status.Downloading, done = 1_048_576, speed = 102_400.0),
        row("c", "song.mp3", "Music", Status.Paused, done = 500_000),
        row("d", "old.zip", "Compressed", Status.Failed, error = "The link has expired or the file is gone (404)."),
    )

    private fun list(items: List<DownloadUi>) = compose.setContent {
        FluxTheme("light") {
            DownloadsScreen(items, SnackbarHostState(), onAdd = { calls += "add" }, onBrowser = { calls += "browser" },
                onSettings = { calls += "settings" }, onPause = { calls += "pause $it" }, onResume = { calls += "resume $it" },
                onOpen = { calls += "open ${it.id}" }, onDetails = { calls += "details ${it.id}" })
        }
    }

    @Test
    fun rowsChipsButtonsAndTaps() {
        list(rows)
        // Three of the four rows are not finished (Downloading, Paused and Failed); only the Done
        // row counts as Finished.
        compose.onNodeWithText("Downloading · 3").assertExists()
        compose.onNodeWithText("Finished · 1").assertExists()
        // 1,048,576 / 2,000,000 ≈ 52%; 102,400 B/s is 100 KB/s; the remaining 951,424 bytes at
        // that speed take about 9.3 s, shown as 9 s.
        compose.onNodeWithText("52% · 1.0 MB of 1.9 MB · 100 KB/s · 9 s left").assertExists()
        // 500,000 / 1024 ≈ 488 KB.
        compose.onNodeWithText("Paused · 488 KB of 1.9 MB").assertExists()
        compose.onNodeWithText("The link has expired or the file is gone (404).").assertExists()
        // The calls list shows that tapping a finished row opens the file, while tapping an
        // unfinished row opens its details.
        compose.onNodeWithText("film.mp4").performClick()
        compose.onNodeWithText("paper.pdf").performClick()
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.onNodeWithContentDescription("Resume").performClick()
        // Try again on the failed row goes through onResume, recorded as resume d.
        compose.onNodeWithContentDescription("Try again").performClick()
        compose.onNodeWithContentDescription("Browser").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        // The label sits inside a merged node, so the unmerged tree is searched.
        compose.onNodeWithText("Add link", useUnmergedTree = true).performClick()
        assertEquals(listOf("open a", "details b", "pause b", "resume c", "resume d", "browser", "settings", "add"), calls)
        // The Finished chip filters the list down to the Done row.
        compose.onNodeWithText("Finished · 1").performClick()
        compose.onNodeWithText("paper.pdf").assertDoesNotExist()
        compose.onNodeWithText("Music · 1").performClick()
        compose.onNodeWithText("song.mp3").assertExists()
    }

    @Test
    fun emptyListSaysSo() {
        list(emptyList())
        compose.onNodeWithText("No downloads yet").assertExists()
    }

    private fun details(d: DownloadUi) = compose.setContent {
        FluxTheme("light") {
            DetailsSheet(d, onDismiss = {}, onPause = { calls += "pause" }, onResume = { calls += "resume" },
                onRestart = { calls += "restart" }, onOpen = { calls += "open" }, onShare = { calls += "share" },
                onCopyLink = { calls += "copy" }, onRemove = { calls += "remove $it" })
        }
    }

    /**
     * Only clickable nodes, so a label that also appears as plain text is not matched.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    @Test
    fun detailsOfAFailedDownloadOfferTryAgainStartOverAndRemove() {
        details(rows[3])
        button("Try again").performClick()
        button("Start it over").performClick()
        button("Copy address").performClick()
        // A failed download offers no Pause.
        compose.onNodeWithText("Pause").assertDoesNotExist()
        button("Remove").performClick()
        // For this failed row no "Also delete the file" choice is shown; the last clickable Remove
        // is the dialog's confirmation, and it reports false.
        compose.onNodeWithText("Also delete the file").assertDoesNotExist()
        compose.onAllNodes(hasText("Remove") and hasClickAction()).onLast().performClick()
        assertEquals(listOf("resume", "restart", "copy", "remove false"), calls)
    }

    @Test
    fun detailsOfAFinishedDownloadOpenShareAndRemoveWithTheFile() {
        details(rows[0])
        compose.onNodeWithText("Finished").assertExists()
        button("Open").performClick()
        button("Share").performClick()
        button("Remove").performClick()
        // Ticks the delete-file choice, so the confirmation below reports remove true.
        compose.onNode(isToggleable()).performClick()
        compose.onAllNodes(hasText("Remove") and hasClickAction()).onLast().performClick()
        assertEquals(listOf("open", "share", "remove true"), calls)
    }
}
