package work.starlings.android.docs

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import work.starlings.android.testing.Picker
import java.io.Closeable
import kotlinx.coroutines.runBlocking
import work.starlings.android.OwnerAccount
import work.starlings.android.SharedWorkspacePrefs
import work.starlings.android.StarlingsWorkspace
import work.starlings.android.WorkspaceStore
import work.starlings.android.Workspaces
import work.starlings.android.api.SignedInControl
import work.starlings.android.workspace.DocsScreen
import work.starlings.android.workspace.LocalFavorites
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.rememberFavorites
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.android.workspace.docs.DocsCreateDocument
import work.starlings.android.workspace.docs.DocsData
import work.starlings.android.workspace.docs.DocsDocumentDetail
import work.starlings.android.workspace.team.TeamMedia

/**
 * The stand-in control service in-process, its first member signed in on this device, the account
 * on that workspace, and the Docs data as DocsScreen builds it, to write and read behind the screen.
 */
internal class DocsStandIn(private val compose: AndroidComposeTestRule<*, out ComponentActivity>) : Closeable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val signed = SignedInControl(app)
    val control = signed.control
    val workspace = StarlingsWorkspace(signed.origin, signed.origin, "Starlings")
    val account: OwnerAccount
    val data: DocsData
    val navigator = WorkspaceNavigator {}

    init {
        Workspaces.install(WorkspaceStore(SharedWorkspacePrefs(app), development = true).also { it.enter(workspace) })
        account = OwnerAccount(app, workspace)
        data = DocsData(account.client, account.snapshots, TeamMedia(account)) { account.session.credentials()?.email }
    }

    /** A document written through the app's own create call. */
    fun document(title: String, body: String = "", folder: String = "/work", category: String? = null): DocsDocumentDetail =
        runBlocking { data.create(DocsCreateDocument(title = title, folderPath = folder, bodyMd = body, category = category)) }

    fun stored(id: String): DocsDocumentDetail = runBlocking { data.document(id) }

    /** The Docs tab as the workspace shell holds it, favorites included; with [picked], the system picker answers those files. */
    fun screen(picked: List<Uri>? = null) = compose.setContent {
        CompositionLocalProvider(LocalWorkspaceNavigator provides navigator, LocalFavorites provides rememberFavorites(account)) {
            if (picked == null) DocsScreen(account) else CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(picked)) { DocsScreen(account) }
        }
    }

    fun label(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun waitFor(matcher: SemanticsMatcher, millis: Long = 60_000) = until(millis) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits, moving the Compose clock: a menu action's work runs in a Compose coroutine on the rule's test dispatcher. */
    fun until(millis: Long = 60_000, condition: () -> Boolean) = try { compose.waitUntil(millis) { compose.mainClock.advanceTimeByFrame(); condition() } } catch (e: Throwable) {
        compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEachIndexed { i, _ -> println(compose.onAllNodes(androidx.compose.ui.test.isRoot())[i].printToString()) }; throw e }

    fun waitForText(text: String, millis: Long = 60_000) = waitFor(hasText(text, substring = true), millis)
    fun waitForDescription(text: String) = waitFor(hasContentDescription(text))

    override fun close() {
        account.close()
        control.stop()
    }
}
