package work.starlings.android.work

import android.app.Application
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.StarlingsTheme
import work.starlings.android.SharedWorkspacePrefs
import work.starlings.android.StarlingsWorkspace
import work.starlings.android.WorkspaceStore
import work.starlings.android.Workspaces
import work.starlings.android.api.SignedInControl
import work.starlings.android.ui.HorizontalSizeClass
import work.starlings.android.ui.LocalHorizontalSizeClass
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.WorkScreen
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.android.workspace.team.TeamStore
import work.starlings.contracts.CrmTaskWire

/** The Work tab as the shell holds it (its navigator and team store around WorkScreen), against the stand-in control service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
abstract class WorkTabTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val signed = SignedInControl(app).also {
        // The member's work refreshes the home-screen widget through WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }
    protected val desk = signed.control.work
    private val workspace = StarlingsWorkspace(signed.origin, signed.origin, "Starlings").also {
        // Uploads (an issue's image) go to the active workspace.
        Workspaces.install(WorkspaceStore(SharedWorkspacePrefs(app), development = true).also { store -> store.enter(it) })
    }
    protected val account = OwnerAccount(app, workspace)
    /** The tabs the Work tab sent the member to. */
    protected val surfaces = mutableListOf<MemberSurface>()
    protected val navigator = WorkspaceNavigator { surfaces += it }

    @After fun stop() {
        account.close()
        signed.close()
    }

    /** WorkScreen, with [team] as the shell's team store when a job needs the roster. */
    protected fun open(team: TeamStore? = null, wide: Boolean = false, content: (@Composable () -> Unit) -> Unit = { compose.setContent(it) }) = content {
        StarlingsTheme {
            CompositionLocalProvider(
                LocalWorkspaceNavigator provides navigator, LocalTeamStore provides team,
                LocalHorizontalSizeClass provides if (wide) HorizontalSizeClass.REGULAR else HorizontalSizeClass.COMPACT,
            ) { WorkScreen(account) }
        }
    }

    /** A route handed to the Work tab, as the shell hands on a link. */
    protected fun go(path: String) = compose.runOnUiThread { navigator.open(MemberSurface.WORK, path) }

    protected fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    protected fun until(done: () -> Boolean) = try {
        compose.waitUntil(60_000, done)
    } catch (e: Throwable) {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(compose.onAllNodes(isRoot())[it].printToString()) }
        throw e
    }

    protected fun shows(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    protected fun shows(text: String) = shows(hasText(text))
    protected fun gone(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Taps the first (or, in the sheet over a page, the [last]) enabled node matching [matcher], once one shows. */
    protected fun tap(matcher: SemanticsMatcher, last: Boolean = false) {
        shows(matcher and isEnabled())
        val nodes = compose.onAllNodes(matcher and isEnabled())
        val node = if (last) nodes.onLast() else nodes.onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    protected fun tap(text: String, last: Boolean = false) = tap(hasText(text) and hasClickAction(), last)
    /** A node whose whole text is [text], as a subject's row in a list. */
    protected fun exactly(text: String) = SemanticsMatcher("text is exactly $text") { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(text) } and hasClickAction()
    protected fun tapDescribed(description: String) = tap(hasContentDescription(description))
    /** Opens the menu of the row titled [row] through its button described by [button] ("More" unless told). */
    protected fun menu(row: String, button: Int = R.string.more) = tap(hasContentDescription(text(button)) and hasAnyAncestor(hasText(row)))

    /** Types into the field labelled [label] (its placeholder), or replaces the text it holds. */
    protected fun type(label: String, value: String) {
        val field = hasSetTextAction() and (hasContentDescription(label) or hasText(label))
        shows(field)
        compose.onAllNodes(field).onFirst().performTextReplacement(value)
    }

    /** A task under project [projectId], the signed-in member's unless [mine] is false. */
    protected fun task(id: String, title: String, projectId: String, status: String = "pending", mine: Boolean = true) = CrmTaskWire(
        id = id, title = title, status = status, responsibleParty = "team", projectId = projectId, updatedAt = desk.stamp(),
        assigneeId = "owner-robin".takeIf { mine }, assigneeName = "Robin Starling".takeIf { mine }, assigneeEmail = WorkSeeds.ME.takeIf { mine },
    ).also { desk.tasks[id] = it }
}
