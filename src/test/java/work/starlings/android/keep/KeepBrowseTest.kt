package work.starlings.android.keep

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.R
import work.starlings.android.keep.ui.KeepItemScreen
import work.starlings.android.keep.ui.KeepPage
import work.starlings.android.keep.ui.KeepVaultScreen
import work.starlings.android.keep.ui.KeepVaultsScreen

/** Job 5: from the vault list to a vault and an item, its secret copied (the pages stacked as KeepScreen stacks them). */
@RunWith(RobolectricTestRunner::class)
class KeepBrowseTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val stand = KeepStandIn().unlocked()
    private val session = stand.session

    @After fun stop() = stand.close()

    @Test fun opensAVaultAndAnItemAndCopiesItsPassword() {
        runBlocking {
            val vault = session.createVault("Ops", projectId = null, members = emptyList())
            session.createItem("Router", KeepItemKind.LOGIN, KeepItemBody("admin", "hunter22"), session.client.vault(vault.id))
        }
        val stack = mutableStateListOf<KeepPage>()
        compose.setContent {
            when (val page = stack.lastOrNull()) {
                null -> KeepVaultsScreen(session, onBack = {}, push = { stack += it })
                is KeepPage.Vault -> KeepVaultScreen(session, page.id, pop = { stack.removeAt(stack.lastIndex) }, push = { stack += it })
                is KeepPage.Item -> KeepItemScreen(session, page.vaultId, page.itemId, pop = { stack.removeAt(stack.lastIndex) })
                KeepPage.Settings -> Unit
            }
        }
        compose.onNodeWithText("Ops").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Router")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Router").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("admin")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(stand.app.getString(R.string.keep_copy))[1].performClick()
        val clipboard = stand.app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("hunter22", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
