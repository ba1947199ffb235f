@file:OptIn(okhttp3.internal.OkHttpInternalApi::class)

package work.starlings.android.core

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.api.SignedInControl
import work.starlings.android.call.until
import work.starlings.android.core.ui.CoreDoor
import work.starlings.android.core.ui.CoreNavigation
import work.starlings.android.core.ui.CoreScreen
import work.starlings.android.core.ui.CoreSettingsSection
import work.starlings.stubs.core.CoreService

/**
 * The records jobs on their screens: the Settings section and the doors the Work tab stacks
 * (WorkScreen's CoreScreen), for the app signed in to the stand-in workspace. The app takes records
 * only over https, so the stand-in answers with a certificate this device trusts.
 */
@RunWith(RobolectricTestRunner::class)
class CoreScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<StarlingsApp>()
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    private val signed = SignedInControl(app)
    private val core = CoreService.beside(signed.control, HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
    private val access: CoreAccess
    private val stack = mutableStateListOf<CoreDoor>()
    private val navigation = CoreNavigation({ stack += it }, { stack.removeAt(stack.lastIndex) }, { _, _, _ -> })

    init {
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().trustManager
        Platform.resetForTests(object : Platform() { override fun platformTrustManager() = trusted })
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        app.enter(runBlocking { app.directory.lookUp(signed.origin) })
        access = CoreAccess.of(app)
        until { access.origin == core.origin }
    }

    @After fun stop() { Platform.resetForTests(); core.stop(); signed.close() }

    /** Runs the main looper and the screens' clock on until [done]. */
    private fun settle(done: () -> Boolean) = until { compose.mainClock.advanceTimeBy(50); done() }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun linked() = apply { runBlocking { access.link() }; assertTrue(access.isLinked()) }

    /** Pushes [door] as WorkScreen stacks its Core pages. */
    private fun open(door: CoreDoor) {
        if (stack.isEmpty()) compose.setContent { stack.lastOrNull()?.let { CoreScreen(it, navigation) } }
        stack += door
    }

    private fun add(entity: String, vararg values: Pair<String, String>) = core.add(entity, values.associate { it.first to JsonPrimitive(it.second) })

    @Test fun connectsReconnectsAndDisconnectsInSettings() {
        compose.setContent { CoreSettingsSection() }
        compose.onNodeWithText(text(R.string.core_connect)).performClick()
        settle { shows("robin@starlings.test") && !access.isLinking }
        val first = access.credential!!.token
        compose.onNodeWithText(text(R.string.core_reconnect)).performClick()
        settle { access.credential?.token.let { it != null && it != first } && !access.isLinking }
        compose.onNodeWithText(text(R.string.core_disconnect)).performClick()
        settle { shows(text(R.string.core_connect)) }
        assertEquals(null, CoreTokenStore(app, signed.origin).load(core.origin))
    }

    @Test fun theCorePageConnectsAndShowsTheDataAreasWithCounts() {
        add("tasks", "name" to "Call back")
        open(CoreDoor.Page)
        compose.onNodeWithText(text(R.string.core_connect)).performClick()
        settle { shows(app.resources.getQuantityString(R.plurals.core_entries, 1, CoreRules.count(1))) }
        compose.onNodeWithText("Tasks").performClick()
        settle { shows("Call back") }
    }

    @Test fun listsProjectsOnTheBoardAndTicksOffATask() {
        add("projects", "name" to "North star", "stage" to "active")
        val task = add("tasks", "name" to "Call back", "status" to "pending")
        linked().open(CoreDoor.Entity("projects"))
        settle { shows("North star") && shows("Active") }
        compose.onNodeWithContentDescription(text(R.string.core_list)).performClick()
        open(CoreDoor.Entity("tasks"))
        settle { shows("Call back") }
        compose.onNodeWithContentDescription(text(R.string.core_tasks_complete, "Call back")).performClick()
        settle { core.records.getValue("tasks")[task.coreId]!!["status"] != task["status"] }
    }

    @Test fun opensARecordWithItsRelatedRecords() {
        val acme = add("organizations", "name" to "Acme", "website" to "acme.test")
        add("contacts", "name" to "Ada", "organization_id" to acme.coreId)
        linked().open(CoreDoor.Entity("organizations"))
        settle { shows("Acme") }
        compose.onNodeWithText("Acme").performClick()
        settle { shows("acme.test") && shows("Ada") }
    }

    @Test fun createsARecordFromTheList() {
        linked().open(CoreDoor.Entity("organizations"))
        compose.onNodeWithContentDescription(text(R.string.core_new_entity, "Organization")).performClick()
        settle { shows(text(R.string.core_save)) }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Northwind")
        compose.onNodeWithText(text(R.string.core_save)).performClick()
        settle { core.records.getValue("organizations").values.any { it["name"] == JsonPrimitive("Northwind") } }
        settle { stack.last() == CoreDoor.Entity("organizations") && shows("Northwind") }
    }

    @Test fun searchesRecordsAndOpensOne() {
        add("organizations", "name" to "Northwind")
        add("projects", "name" to "North star")
        add("tasks", "name" to "South")
        linked().open(CoreDoor.Search)
        compose.onNode(hasSetTextAction()).performTextInput("north")
        settle { shows("Northwind") && shows("North star") }
        assertTrue(!shows("South"))
        compose.onNodeWithText("North star").performClick()
        settle { stack.last() is CoreDoor.Record }
    }
}
