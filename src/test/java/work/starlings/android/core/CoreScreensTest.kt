/*
 * Opts in to OkHttp's internal API so Platform.resetForTests can swap in a trust manager that
 * accepts the test certificate. Setup order matters: the certificate and TLS socket factory exist
 * before the CoreService starts, the platform trust is replaced, WorkManager is put in test mode,
 * the app enters the signed-in workspace, and only then is CoreAccess obtained and awaited until
 * it points at the records service. The helpers settle, tap, shell and corePage drive Compose
 * while advancing its clock. Tests check results both on screen and in core.records. Teardown
 * restores the platform before stopping the services.
 */
@file:OptIn(okhttp3.internal.OkHttpInternalApi::class)

package work.starlings.android.core

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.internal.platform.Platform
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.starlings.android.Account
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.StarlingsTheme
import work.starlings.android.api.SignedInControl
import work.starlings.android.call.until
import work.starlings.android.core.ui.CoreDoor
import work.starlings.android.core.ui.CoreNavigation
import work.starlings.android.core.ui.CoreNewRecordScreen
import work.starlings.android.workspace.WorkspaceShell
import work.starlings.android.workspace.settings.SettingsSheet
import work.starlings.stubs.core.CoreService

/**
 * The records jobs on their screens, reached as the app reaches them: the Settings sheet's Account
 * page, and the Work tab of the app's shell (Browse, then Core; or a /work/core/{entity} link), for
 * the app signed in to the stand-in workspace. The app takes records only over https, so the
 * stand-in answers with a certificate this device trusts.
 */
@RunWith(RobolectricTestRunner::class)
class CoreScreensTest {
    /**
     * Hosts a plain ComponentActivity; each test sets its own content.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<StarlingsApp>()
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    private val tls = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory()
    private val signed = SignedInControl(app)
    private val core = CoreService.beside(signed.control, tls)
    /**
     * Assigned in init, after the app has entered the workspace.
     */
    private val access: CoreAccess

    init {
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().trustManager
        // OkHttp's platform trust manager now trusts only the held certificate; stop() calls
        // resetForTests() again to undo this.
        Platform.resetForTests(object : Platform() { override fun platformTrustManager() = trusted })
        // WorkManager is set up for tests before the app can schedule any work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Looks up the directory entry for the signed origin and enters it, so app.account is
        // signed in before CoreAccess is made.
        app.enter(runBlocking { app.directory.lookUp(signed.origin) })
        access = CoreAccess.of(app)
        // The origin is filled in later; waiting here keeps tests from acting on an access that
        // has no origin yet.
        until { access.origin == core.origin }
    }

    @After fun stop() { Platform.resetForTests(); core.stop(); signed.close() }

    /** Runs the main looper and the screens' clock on until [done]. */
    private fun settle(done: () -> Boolean) = until { compose.mainClock.advanceTimeBy(50); done() }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * True when any node carries the text; unlike onNodeWithText it does not fail on none or on
     * several matches.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String, scroll: Boolean = false) {
        // Waits for the text to appear before clicking. With scroll set, the node is first
        // scrolled into view, as on the long Settings page.
        settle { shows(text) }
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    }

    /**
     * Links through CoreAccess and asserts that it took. It returns the test itself, so calls
     * chain as in linked().shell(...).
     */
    private fun linked() = apply { runBlocking { access.link() }; assertTrue(access.isLinked()) }

    /** A link handed to the app's shell, as MainActivity hands one on; null once taken. */
    private val link = mutableStateOf<String?>(null)
    /**
     * The shell's content is set once per test; later calls only hand a new path to the shell
     * already shown.
     */
    private var shown = false

    /** The app's shell, opened at [path] (the Work tab unless told). */
    private fun shell(path: String = "/work") {
        // The shell reads link.value and clears it through its trailing lambda once it has taken
        // the path.
        if (!shown) compose.setContent { StarlingsTheme { WorkspaceShell(app.account, {}, {}, link.value) { link.value = null } } }
        shown = true
        // Written on the UI thread so the running composition sees the state change.
        compose.runOnUiThread { link.value = path }
    }

    /**
     * Work tab → Browse → Core (its row at the foot of Browse), then the data area [area] if given.
     * The Core page lists the areas Work doesn't show itself; Work's own (organizations, contacts,
     * projects) open by their /work/core/{entity} links.
     */
    private fun corePage(area: String? = null) {
        shell()
        tap(text(R.string.work_browse_subjects))
        // Waits for a scrollable container, since the Core row may lie below the visible part of
        // Browse.
        settle { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(R.string.core_title)))
        compose.onNodeWithText(text(R.string.core_title)).performClick()
        // Taps the named area's row by its visible text.
        area?.let(::tap)
    }

    /**
     * The app leaves the foreground and comes back: the process lifecycle stops, then starts. (Its
     * own count of started activities carries over between tests in one JVM, so it is moved here.)
     */
    private fun backToTheForeground() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).run {
        // Stop followed by start is the process leaving and coming back; the app's foreground work
        // runs on the return.
        handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    /**
     * Puts a record straight into CoreService with every value as a JSON string, without the app;
     * the returned record carries its coreId.
     */
    private fun add(entity: String, vararg values: Pair<String, String>) = core.add(entity, values.associate { it.first to JsonPrimitive(it.second) })

    @Test fun connectsReconnectsAndDisconnectsInSettingsAndSigningOutDropsTheToken() {
        // SettingsSheet opened on its "account" page.
        compose.setContent { StarlingsTheme { SettingsSheet(app.account, {}, {}, "account") } }
        tap(text(R.string.core_connect), scroll = true)
        // Connected once the account's email shows and linking has finished.
        settle { shows("robin@org.example") && !access.isLinking }
        val first = access.credential!!.token
        tap(text(R.string.core_reconnect), scroll = true)
        // Reconnecting mints a new token, so the credential must differ from the first one and
        // linking must be over.
        settle { access.credential?.token.let { it != null && it != first } && !access.isLinking }
        tap(text(R.string.core_disconnect), scroll = true)
        settle { shows(text(R.string.core_connect)) }
        // Disconnecting removes the saved token for this records origin.
        assertEquals(null, CoreTokenStore(app, signed.origin).load(core.origin))
        linked()
        // Signing out also removes the saved token, as the check below shows.
        compose.runOnUiThread { app.account.signOut() }
        settle { app.account.account.value !is Account.SignedIn && !access.isLinked() }
        assertEquals(null, CoreTokenStore(app, signed.origin).load(core.origin))
    }

    @Test fun backInTheForegroundRenewsAnEndingTokenAndReReadsTheOrigin() {
        // The first token gets a 3-day life, short enough that coming back to the foreground
        // renews it; the renewal gets 30 days.
        signed.control.core.ttlSeconds = 3 * 86_400L
        val ending = linked().access.credential!!.token
        signed.control.core.ttlSeconds = 30 * 86_400L
        backToTheForeground()
        // Renewal shows as a new token, and the filled recordCounts show the counts were read
        // again.
        settle { access.credential?.token.let { it != null && it != ending } && access.recordCounts.isNotEmpty() }
        // A second CoreService beside the same control moves the records origin. On the next
        // return the app reads the new origin and drops the credential it held for the old one.
        val moved = CoreService.beside(signed.control, tls)
        try {
            backToTheForeground()
            settle { access.origin == moved.origin && access.credential == null }
        } finally { moved.stop() }
    }

    @Test fun theCorePageConnectsAndShowsTheDataAreasWithCounts() {
        add("tasks", "name" to "Call back")
        corePage()
        tap(text(R.string.core_connect))
        // CoreRules.count formats the number, and the quantity 1 picks the one-entry plural for
        // the single task.
        settle { shows(app.resources.getQuantityString(R.plurals.core_entries, 1, CoreRules.count(1))) }
        tap("Tasks")
        settle { shows("Call back") }
    }

    @Test fun listsProjectsOnTheBoardFromTheirLinkAndTicksOffATask() {
        add("projects", "name" to "North star", "stage" to "active")
        val task = add("tasks", "name" to "Call back", "status" to "pending")
        linked().shell("/work/core/projects")
        // "Active" is the board column label for the stage "active".
        settle { shows("North star") && shows("Active") }
        compose.onNodeWithContentDescription(text(R.string.core_list)).performClick()
        // Tasks is not one of Work's own areas, so it is reached through the Core page.
        corePage("Tasks")
        settle { shows("Call back") }
        // Each task's complete control is described by the task's own name.
        compose.onNodeWithContentDescription(text(R.string.core_tasks_complete, "Call back")).performClick()
        // Waits until the stored status differs from the "pending" it was added with.
        settle { core.records.getValue("tasks")[task.coreId]!!["status"] != task["status"] }
    }

    /** Wide enough that the Active column shows whole, away from the board's scrolling edges. */
    @Test @Config(qualifiers = "w800dp-h600dp") fun movesAProjectToAnotherColumnByDraggingItsCard() {
        // Starts in "planned", so dropping on Active is a real change of stage.
        val project = add("projects", "name" to "North star", "stage" to "planned")
        linked().shell("/work/core/projects")
        settle { shows("North star") && shows("Active") }
        // The first of the name's nodes: the card in its column, not the lifted copy that follows the finger.
        val card = compose.onAllNodes(hasText("North star")).onFirst()
        // Both centres are in root coordinates, so their difference is the distance the finger has
        // to travel.
        val from = card.fetchSemanticsNode().boundsInRoot.center
        val to = compose.onNodeWithText("Active").fetchSemanticsNode().boundsInRoot.center
        card.performTouchInput {
            down(center)
            // Holding 100 ms past the long-press timeout picks the card up before it moves.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // Each of the ten steps adds a further tenth of the offset, so the finger ends over
            // the Active label's centre.
            for (step in 1..10) moveTo(center + (to - from) * (step / 10f))
        }
        // Before the finger lifts, the drop target shows the core_move_to text naming Active.
        settle { shows(text(R.string.core_move_to, "Active")) }
        card.performTouchInput { up() }
        // Releasing over Active stores the stage "active" on the record.
        settle { core.records.getValue("projects")[project.coreId]!!["stage"] == JsonPrimitive("active") }
    }

    @Test fun connectingFromAnEntityLinkEndsOnItsList() {
        add("organizations", "name" to "Acme")
        // Not linked first, so the entity link shows Connect, and connecting then shows that
        // entity's list.
        shell("/work/core/organizations")
        tap(text(R.string.core_connect))
        settle { shows("Acme") }
    }

    @Test fun opensARecordWithItsRelatedRecords() {
        val acme = add("organizations", "name" to "Acme", "website" to "acme.test")
        // The contact points at the organization through organization_id, which makes it a related
        // record.
        add("contacts", "name" to "Ada", "organization_id" to acme.coreId)
        linked().shell("/work/core/organizations")
        tap("Acme")
        settle { shows("acme.test") && shows("Ada") }
    }

    @Test fun createsARecordFromTheList() {
        linked().shell("/work/core/organizations")
        // The new-record control is described by the entity's singular label, "Organization".
        settle { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(text(R.string.core_new_entity, "Organization"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.core_new_entity, "Organization")).performClick()
        settle { shows(text(R.string.core_save)) }
        // The form's first text field takes the name.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Northwind")
        compose.onNodeWithText(text(R.string.core_save)).performClick()
        // The record first reaches the service; after that the form closes and the list shows it.
        settle { core.records.getValue("organizations").values.any { it["name"] == JsonPrimitive("Northwind") } }
        settle { !shows(text(R.string.core_save)) && shows("Northwind") }
    }

    @Test fun savingAgainAfterAFailedLinkLinksTheRecordAlreadyCreated() {
        val ada = add("contacts", "name" to "Ada")
        val contacts = core.records.getValue("contacts")
        var closed = false
        // Once saved, the new organization is to be linked to the existing contact through the
        // contact's organization_id field.
        val door = CoreDoor.New("organizations", link = CoreDoor.New.Link("contacts", ada.coreId, "organization_id"))
        linked()
        // closed is set by CoreNavigation's second callback.
        compose.setContent { StarlingsTheme { CoreNewRecordScreen(access, door, CoreNavigation({}, { closed = true }, { _, _, _ -> })) } }
        settle { shows(text(R.string.core_save)) }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Northwind")
        // The contact is gone while the first Save links the new record to it, and back for the second.
        contacts.remove(ada.coreId)
        compose.onNodeWithText(text(R.string.core_save)).performClick()
        // The link step fails, so the save reports core_unable_to_save even though the
        // organization was already created.
        settle { shows(text(R.string.core_unable_to_save)) }
        tap(text(R.string.core_ok))
        // With the contact back, the second Save only needs to link.
        contacts[ada.coreId] = ada
        tap(text(R.string.core_save))
        settle { closed }
        val created = core.records.getValue("organizations").values.filter { it["name"] == JsonPrimitive("Northwind") }
        // Only one "Northwind" exists, so the second Save reused the record made by the first.
        assertEquals(1, created.size)
        // The contact now points at that record's id.
        assertEquals(created.single()["id"], contacts.getValue(ada.coreId)["organization_id"])
    }

    @Test fun searchesRecordsAndOpensOne() {
        add("organizations", "name" to "Northwind", "website" to "northwind.test")
        add("projects", "name" to "North star")
        add("tasks", "name" to "South")
        linked().corePage(text(R.string.core_search))
        settle { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The lower-case query matches "Northwind" and "North star" across two entities.
        compose.onNode(hasSetTextAction()).performTextInput("north")
        settle { shows("Northwind") && shows("North star") }
        // "South" does not contain "north", so it stays hidden.
        assertTrue(!shows("South"))
        compose.onNodeWithText("Northwind").performClick()
        settle { shows("northwind.test") }
    }
}
