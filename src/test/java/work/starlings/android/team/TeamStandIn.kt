/*
 * Sets up one signed-in Team account against an in-process ControlService for the Team tab tests.
 * Construction starts the service, adds Bea as a member and Scout as an agent, and signs Robin in
 * by playing the browser's redirect. It also marks Bea as recently seen. Tab composes the Team
 * store, badge and screen the way the shell wires them, records every room the app asks to join
 * into joined, and publishes the composed store through store. close releases the account before
 * stopping the service.
 */
package work.starlings.android.team

import android.app.Application
import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.test.core.app.ApplicationProvider
import java.io.Closeable
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import work.starlings.android.Account
import work.starlings.android.OwnerAccount
import work.starlings.android.SharedWorkspacePrefs
import work.starlings.android.StarlingsWorkspace
import work.starlings.android.WorkspaceStore
import work.starlings.android.Workspaces
import work.starlings.android.call.until
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.TeamScreen
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.android.workspace.team.LocalTeamMedia
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.android.workspace.team.TeamStore
import work.starlings.android.workspace.team.TeamTabBadge
import work.starlings.android.workspace.team.rememberTeamStore
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.control.ControlService.Owner
import work.starlings.stubs.device.AndroidKeyStore

/**
 * The stand-in control service in-process with Robin signed in through the app's own account
 * (its sign-in page played here as the browser), Bea around on the team, and Scout, an agent.
 */
internal class TeamStandIn : Closeable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val control = ControlService()
    val origin = control.start()
    val team = control.team
    /**
     * Robin is the service's first member, the owner whose presence and threads the tests check.
     */
    val robin: Owner = control.members.first()
    /**
     * Bea is added as a member before sign-in, so she is on the roster from the first load.
     */
    val bea = Owner("owner-bea", "bea@org.example", "Bea Finch").also { control.members += it }
    /**
     * Scout joins the team's agents rather than its members.
     */
    val scout = Owner("agent-scout", "scout@org.example", "Scout").also { team.agents += it }
    val account: OwnerAccount
    /** The rooms the app was asked to join. */
    val joined = mutableListOf<String>()
    /**
     * Set only once Tab composes; reading it earlier throws.
     */
    lateinit var store: TeamStore
    /**
     * Its callback does nothing. It is provided through LocalWorkspaceNavigator, so tests call
     * open on it to follow links into the composed screen.
     */
    val navigator = WorkspaceNavigator {}

    init {
        // The keystore is installed before any account is created. The POST_NOTIFICATIONS grant
        // lets ring and message notices be posted.
        AndroidKeyStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val workspace = StarlingsWorkspace(origin, origin, "Starlings")
        // The store is installed with the workspace already entered before OwnerAccount is built
        // for that workspace.
        Workspaces.install(WorkspaceStore(SharedWorkspacePrefs(app), development = true).also { it.enter(workspace) })
        account = OwnerAccount(app, workspace)
        // signIn needs an activity to launch from. A bare ComponentActivity serves, and
        // Robolectric records the launch so its URI can be read next.
        account.signIn(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        val page = shadowOf(app).nextStartedActivity.dataString!!
        // Redirects are left unfollowed, so the Location header, the callback link, can be handed
        // to handleCallback.
        val callback = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { it.header("location")!! }
        account.handleCallback(callback)
        // Blocks until the account flow reports signed in, so every test starts with Robin signed
        // in.
        until { account.account.value is Account.SignedIn }
        // Bea's last-seen time is set to the service's current time, so she counts as around.
        team.presenceOf(bea.email).lastSeenAt = team.now()
    }

    /** The Team tab as the workspace shell holds it: the shared store, the tab's badge, the screen. */
    @Composable
    fun Tab() {
        // Both the store's join callback and the screen's append to joined, so a join from either
        // path is recorded.
        val shared = rememberTeamStore(account) { joined += it }
        // Exposed for tests that read the store's counts or force a refresh.
        store = shared
        CompositionLocalProvider(LocalTeamStore provides shared, LocalTeamMedia provides shared.media, LocalWorkspaceNavigator provides navigator) {
            Column {
                TeamTabBadge(shared) { Text("Team tab") }
                TeamScreen(account) { joined += it }
            }
        }
    }

    /** Robin's conversation with [with], as the stand-in holds it. */
    fun direct(vararg with: Owner) = team.direct(robin, with.map { it.email })

    override fun close() {
        account.close()
        control.stop()
    }
}
