package com.misalix.fluxdm

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.misalix.fluxdm.standin.WebsiteStandIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    /**
     * Runs at construction, so the server address property is set before the rule launches
     * MainActivity. stop shuts the server down after each test.
     */
    private val website = WebsiteStandIn().also { System.setProperty("fluxdm.server", it.base) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = website.stop()

    @Test
    fun freshInstallShowsTheLicenceScreenAndTheServersRefusal() {
        compose.onNodeWithText("Activate FluxDM").assertExists()
        compose.onNodeWithText("Downloads").assertDoesNotExist()
        // Activate stays disabled while the key field is empty.
        compose.onNodeWithText("Activate").assertIsNotEnabled()

        compose.onNodeWithText("License key").performTextInput("ABCD-EFGH-IJKL-MNOP")
        compose.onNodeWithText("Activate").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("stand-in", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
