/*
 * Drives Keep through the app's own screens in a Compose rule. The init block signs the app in to
 * the control service and starts a KeepService beside it. It then waits until KeepAccess has
 * linked by itself and the session is Unenrolled. Helpers find nodes by text or content
 * description and wait with settle, which advances the Compose clock 50 ms per poll and, when the
 * wait runs out, fails with the printed semantics tree. Tests either set a passphrase directly
 * through unlocked or go through the set-up screens. They check both the screen and the Keep
 * service's own records: vaults, key wraps, members and releases.
 */
package work.starlings.android.keep

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.StarlingsTheme
import work.starlings.android.api.SignedInControl
import work.starlings.android.call.until
import work.starlings.android.workspace.WorkspaceShell
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.core.CoreService
import work.starlings.stubs.device.Camera
import work.starlings.stubs.device.FileImageDecoder
import work.starlings.stubs.device.PasskeyProvider
import work.starlings.stubs.device.PlayServices
import work.starlings.stubs.keep.KeepService
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.ThreadReleaseRequest
import work.starlings.contracts.ThreadReleaseStatus

/**
 * Keep's jobs on its screens, reached as the app reaches them: the Work tab of the app's shell,
 * its Keep row, then KeepScreen's gates and pages, for the app signed in to the stand-in workspace
 * with the stand-in Keep service beside it. The app links to Keep by itself once signed in.
 */
@RunWith(RobolectricTestRunner::class)
class KeepScreensTest {
    /**
     * Backed by a ComponentActivity, because the photo test answers the picker through
     * compose.activity's started activities.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<StarlingsApp>()
    private val signed = SignedInControl(app)
    private val keep = KeepService.beside(signed.control)
    /**
     * Assigned in init, once the app has entered the signed-in workspace.
     */
    private val access: KeepAccess
    /**
     * A getter, so each use reads access's current session.
     */
    private val session get() = access.session
    /**
     * A main-thread scope for colleague sessions; with a SupervisorJob, one child failing doesn't
     * cancel the others. It is cancelled after each test.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main.immediate)

    init {
        // Test WorkManager is initialised first, ahead of entering the workspace.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The directory lookup is a suspending call run to completion here; the workspace it
        // returns is the one the app enters.
        app.enter(runBlocking { app.directory.lookUp(signed.origin) })
        access = KeepAccess.of(app)
        // Waits for the background link: Unenrolled means linked but with no passphrase set.
        until { session.state is KeepSession.State.Unenrolled }
    }

    /**
     * Cancels the colleague scope, stops the Keep service and closes the signed-in control.
     */
    @After fun stop() { scope.cancel(); keep.stop(); signed.close() }

    /**
     * When until gives up with IllegalStateException, the failure is rethrown as an AssertionError
     * carrying the screen's full semantics tree.
     */
    private fun settle(done: () -> Boolean) = try {
        until { compose.mainClock.advanceTimeBy(50); done() }
    } catch (e: IllegalStateException) {
        // What the screen showed when the wait ran out.
        throw AssertionError(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * fetchSemanticsNodes returns the matches without asserting, so a missing text just gives
     * false.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The same check by content description, for icons and fields.
     */
    private fun described(text: String) = compose.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        settle { shows(text) }
        // Takes the last match, since the same text can appear more than once, and tries to scroll
        // it into view first, ignoring nodes that can't scroll.
        compose.onAllNodes(hasText(text)).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * A button's own click action: a sheet's last button sits on the screen's bottom edge, where a
     * touch at its centre can miss it, and its text may also name the section above it.
     */
    private fun press(text: String) {
        // Only enabled, clickable nodes count, so the wait also covers a button that is shown but
        // still off.
        val button = hasText(text) and hasClickAction() and isEnabled()
        settle { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // Invokes the OnClick semantics action instead of a touch at the node's centre.
        compose.onAllNodes(button).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun tapIcon(description: String) {
        settle { described(description) }
        compose.onAllNodesWithContentDescription(description).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun type(field: String, value: String) {
        settle { described(field) }
        // Types into the last field with that description, after trying to scroll it into view.
        compose.onAllNodesWithContentDescription(field).onLast().apply { runCatching { performScrollTo() } }.performTextInput(value)
    }

    /**
     * Opens Keep's overflow menu by its icon's description, then taps the item by its text.
     */
    private fun menu(item: Int) { tapIcon(text(R.string.keep_menu)); tap(text(item)) }

    /** The app's shell, opened at [path]. */
    private fun shell(path: String) {
        // link starts at path and the shell is handed it; the last lambda sets it to null when the
        // shell calls it.
        val link = mutableStateOf<String?>(path)
        compose.setContent { StarlingsTheme { WorkspaceShell(app.account, {}, {}, link.value) { link.value = null } } }
    }

    /** The app's shell on the Work tab, then its Keep row. */
    private fun keepFromTheWorkTab() {
        shell("/work")
        // Enters Keep by the row titled with keep_title on the Work tab.
        tap(text(R.string.keep_title))
    }

    /**
     * Enrols straight through the session, skipping the set-up screen.
     */
    private fun unlocked() = runBlocking { session.enrol(PASSPHRASE) }

    /** Another colleague, enrolled in Keep through a session of their own. */
    private fun colleague(email: String, name: String): KeepSession {
        // Each colleague is added to the control members and gets a token minted for a device
        // named "Phone".
        val owner = ControlService.Owner("owner-$email", email, name).also { signed.control.members += it }
        val token = keep.tokens.mint(owner, "Phone").token
        // The colleague's session reaches the same Keep origin with their own token, on the test's
        // scope.
        return KeepSession(KeepClient({ keep.origin.toHttpUrl() }, { token }), scope).also {
            // Refreshes, then enrols with a passphrase built from the colleague's name.
            runBlocking { it.refresh(); it.enrol("$name's long passphrase") }
        }
    }

    @Test fun linksInTheBackgroundThenSetsUpLocksAndUnlocksWithAPassphrase() {
        // The link made in init is stored under the signed-in origin for the Keep origin.
        assertEquals(access.credential, KeepTokenStore(app, signed.origin).load(keep.origin))
        keepFromTheWorkTab()
        type(text(R.string.keep_passphrase), PASSPHRASE)
        type(text(R.string.keep_again), PASSPHRASE)
        tap(text(R.string.keep_set_passphrase))
        // The empty vault list shows once the passphrase is set.
        settle { shows(text(R.string.keep_no_vaults)) }
        // Setting a passphrase stored a single key wrap for the signed-in user, and that wrap has
        // a PBKDF2 salt.
        assertTrue(keep.keys.getValue("robin@org.example").wraps.single().wrap.pbkdf2Salt != null)
        menu(R.string.keep_lock)
        type(text(R.string.keep_passphrase), "not the passphrase at all")
        tap(text(R.string.keep_unlock))
        settle { shows(text(R.string.keep_wrong_passphrase)) }
        // The wrong passphrase is replaced in the same field, not appended to.
        compose.onNodeWithContentDescription(text(R.string.keep_passphrase)).performTextReplacement(PASSPHRASE)
        tap(text(R.string.keep_unlock))
        // Unlocking again also has to leave the session unlocked, not just show the list.
        settle { shows(text(R.string.keep_no_vaults)) && session.isUnlocked }
    }

    @Test @Config(shadows = [PasskeyProvider::class, PlayServices::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun setsUpWithAPasskeyAndUnlocksWithIt() {
        keepFromTheWorkTab()
        tap(text(R.string.keep_create_passkey))
        // Waits also for the session to record a passkey credential id.
        settle { shows(text(R.string.keep_no_vaults)) && session.passkeyCredentialId != null }
        menu(R.string.keep_lock)
        // The locked gate offers the passkey by itself once.
        settle { shows(text(R.string.keep_no_vaults)) && session.isUnlocked }
    }

    @Test fun opensAVaultAndAnItemCopiesItsPasswordAndShowsItsCodeThenEditsIt() {
        unlocked()
        val vault = runBlocking { session.createVault("Ops", projectId = null, members = emptyList()) }
        runBlocking {
            session.createItem("Router", KeepItemKind.LOGIN, KeepItemBody("admin", "hunter22", totp = "JBFHX9CSUMMI2IFV"), session.client.vault(vault.id))
        }
        keepFromTheWorkTab()
        tap("Ops")
        tap("Router")
        // The item page shows the username and the one-time code section.
        settle { shows("admin") && shows(text(R.string.keep_one_time_code)) }
        // Index 1 is the second copy button on the page; the clipboard check shows it is the
        // password's.
        compose.onAllNodesWithContentDescription(text(R.string.keep_copy))[1].performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("hunter22", clipboard.primaryClip!!.getItemAt(0).text.toString())
        menu(R.string.keep_edit)
        // Matches the username field that takes text, not a label with the same description.
        val username = hasContentDescription(text(R.string.keep_username)) and hasSetTextAction()
        settle { compose.onAllNodes(username).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(username).performTextReplacement("root")
        tap(text(R.string.keep_save))
        // The editor has closed once Save is gone.
        settle { shows("root") && !shows(text(R.string.keep_save)) }
        val detail = runBlocking { session.client.vault(vault.id) }
        val body = runBlocking { session.open(detail.items.single(), detail) }
        // The edit changed the username and left the password as it was.
        assertEquals("root" to "hunter22", body.username to body.password)
    }

    @Test fun anApiKeysSecretIsCalledItsKeyAndShowsItsNewValueOnceEdited() {
        unlocked()
        val vault = runBlocking { session.createVault("Ops", projectId = null, members = emptyList()) }
        runBlocking { session.createItem("Billing", KeepItemKind.API_KEY, KeepItemBody(password = "sk-live-0042"), session.client.vault(vault.id)) }
        keepFromTheWorkTab()
        tap("Ops")
        tap("Billing")
        // An API key's secret is labelled with keep_key rather than as a password.
        settle { shows(text(R.string.keep_key)) }
        // The secret stays hidden until the show icon is tapped.
        tapIcon(text(R.string.keep_show))
        settle { shows("sk-live-0042") }
        menu(R.string.keep_edit)
        val key = hasContentDescription(text(R.string.keep_key)) and hasSetTextAction()
        settle { compose.onAllNodes(key).fetchSemanticsNodes().isNotEmpty() }
        // The new key replaces the old one in the key field that takes text.
        compose.onNode(key).performTextReplacement("sk-live-0099")
        tap(text(R.string.keep_save))
        settle { shows("sk-live-0099") && !shows(text(R.string.keep_save)) }
    }

    @Test @Config(shadows = [Camera::class]) fun addsAnItemWithAGeneratedPasswordAndACodeScannedByTheCameraThenDeletesIt() {
        unlocked()
        val vault = runBlocking { session.createVault("Ops", projectId = null, members = emptyList()) }
        // The camera permission is granted before the scanner is opened.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Camera.view is what the camera shadow shows the scanner; here it is ROUTER_CODE.
        Camera.view = qr(ROUTER_CODE)
        keepFromTheWorkTab()
        tap("Ops")
        tapIcon(text(R.string.keep_new_item))
        tap(text(R.string.keep_generate))
        // Picks the first preset by its title.
        tap(KeepPasswordPreset.all.first().title)
        tap(text(R.string.keep_scan_qr))
        // The scanner closes on the code the camera sees, which names the item.
        settle { shows(text(R.string.keep_qr_added_for, "Router")) && !shows(text(R.string.keep_scan_title)) }
        tap(text(R.string.keep_save))
        settle { shows("Router") && !shows(text(R.string.keep_save)) }
        val detail = runBlocking { session.client.vault(vault.id) }
        val body = runBlocking { session.open(detail.items.single(), detail) }
        // The generated password has 20 characters, the length the first preset gives.
        assertEquals(20, body.password.length)
        // The scanned code's secret matches the one in ROUTER_CODE, compared by code for the same
        // time argument.
        assertEquals(KeepTOTP.parse("JBFHX9CSUMMI2IFV")!!.code(59), KeepTOTP.parse(body.totp)!!.code(59))
        tap("Router")
        menu(R.string.keep_delete)
        tap(text(R.string.keep_delete))
        // With its only item deleted, the vault shows its empty message, and the service holds no
        // items for it.
        settle { shows(text(R.string.keep_nothing_here)) }
        assertTrue(keep.vaults.getValue(vault.id).items.isEmpty())
    }

    @Test @Config(shadows = [FileImageDecoder::class]) fun anItemsCodeIsReadFromAPhoto() {
        unlocked()
        runBlocking { session.createVault("Ops", projectId = null, members = emptyList()) }
        // The photo is written to the cache dir as a PNG at quality 100.
        val photo = File(app.cacheDir, "code.png").also { file -> file.outputStream().use { qr(ROUTER_CODE).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        keepFromTheWorkTab()
        tap("Ops")
        tapIcon(text(R.string.keep_new_item))
        tap(text(R.string.keep_from_photo))
        // The system's photo picker answers with the photo.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // The picker started for a result is answered with RESULT_OK and the photo's file URI.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        settle { shows(text(R.string.keep_qr_added_for, "Router")) }
    }

    @Test fun createsAVaultAddsAMemberShowsItsActivityAndDeletesIt() {
        unlocked()
        // Two colleagues, so that one is still left to choose after the first is added.
        colleague("sam@org.example", "Sam")
        colleague("ada@org.example", "Ada")
        keepFromTheWorkTab()
        menu(R.string.keep_new_vault)
        type(text(R.string.keep_name), "Deploy")
        // Create stays off until the sheet has read the directory and the recovery key.
        press(text(R.string.keep_create))
        settle { shows(text(R.string.keep_nothing_here)) }
        // single fails unless the service holds exactly one vault.
        val created = keep.vaults.values.single()
        assertEquals("Deploy", created.name)
        menu(R.string.keep_vault_settings)
        tap(text(R.string.keep_choose))
        // Chooses the colleague by the name and email the picker shows.
        tap("Sam (sam@org.example)")
        // Waits for the person row to show the chosen colleague.
        settle { compose.onAllNodes(hasText(text(R.string.keep_person)) and hasText("Sam (sam@org.example)")).fetchSemanticsNodes().isNotEmpty() }
        press(text(R.string.keep_add))
        // The grant is confirmed in the service's member map.
        settle { created.members.containsKey("sam@org.example") }
        // Ada can still be added, and the choice starts over.
        settle { compose.onAllNodes(hasText(text(R.string.keep_person)) and hasText(text(R.string.keep_choose))).fetchSemanticsNodes().isNotEmpty() }
        // Removing Sam rotates the vault's key for the members who stay.
        press(text(R.string.keep_remove))
        tap(text(R.string.keep_remove_and_rotate))
        // Rotation brings the key to version 2.
        settle { created.keyVersion == 2 }
        // Only the creator's entry is left in the member map.
        assertEquals(listOf("robin@org.example"), created.members.keys.toList())
        tap(text(R.string.done))
        menu(R.string.keep_activity)
        // The activity page shows the raw audit kind.
        settle { shows("member.granted") }
        tap(text(R.string.done))
        menu(R.string.keep_vault_settings)
        // Deleting the vault is reached through vault settings.
        press(text(R.string.keep_delete_vault_menu))
        tap(text(R.string.keep_delete_vault))
        settle { shows(text(R.string.keep_no_vaults)) }
        // Deleting also removes the vault from the service.
        assertTrue(keep.vaults.isEmpty())
    }

    @Test fun changesThePassphraseAndMakesAndUsesTheRecoveryKeyInKeepSettings() {
        unlocked()
        val sam = colleague("sam@org.example", "Sam")
        keepFromTheWorkTab()
        menu(R.string.keep_settings)
        type(text(R.string.keep_passphrase), "a brand new long passphrase")
        type(text(R.string.keep_again), "a brand new long passphrase")
        // The new passphrase is typed twice, then saved from Keep settings.
        tap(text(R.string.keep_change_passphrase))
        settle { shows(text(R.string.keep_passphrase_saved)) }
        // Locking and unlocking straight through the session with the new passphrase shows the
        // change took.
        runBlocking { session.lock(); session.unlock("a brand new long passphrase") }
        tap(text(R.string.keep_recovery_create_menu))
        // Waits until the recovery sheet lists the signed-in user.
        settle { shows("Robin Starling") }
        tap(text(R.string.keep_choose))
        tap("Sam")
        tap(text(R.string.keep_generate_publish))
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // Copies share A, then share B, with buttons that name the share in lower case, and reads
        // the clipboard after each copy.
        val shares = listOf(R.string.keep_share_a, R.string.keep_share_b).map { share ->
            tap(text(R.string.keep_copy_share, text(share).lowercase()))
            clipboard.primaryClip!!.getItemAt(0).text.toString()
        }
        // Confirms the shares are stored, which ends the sheet.
        tapIcon(text(R.string.keep_shares_stored))
        tap(text(R.string.done))
        // The colleague creates a vault after the recovery key is published; recovery then has to
        // let the signed-in user join it.
        val theirs = runBlocking { sam.createVault("Sam's", projectId = null, members = emptyList()) }
        tap(text(R.string.keep_recover_menu))
        type(text(R.string.keep_share_a), shares[0])
        type(text(R.string.keep_share_b), shares[1])
        // The two shares open the recovery key, and joining adds the user to vaults they aren't
        // in.
        tap(text(R.string.keep_open_recovery_key))
        tap(text(R.string.keep_join))
        settle { shows(text(R.string.keep_joined)) }
        // The service now lists the signed-in user as a member of the colleague's vault.
        assertTrue(keep.vaults.getValue(theirs.id).members.containsKey("robin@org.example"))
    }

    @Test @Config(shadows = [PasskeyProvider::class, PlayServices::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun addsAPasskeyInKeepSettings() {
        unlocked()
        keepFromTheWorkTab()
        menu(R.string.keep_settings)
        tap(text(R.string.keep_add_passkey))
        settle { shows(text(R.string.keep_passkey_saved)) && session.passkeyCredentialId != null }
        // A passkey adds a second key wrap beside the passphrase's.
        assertEquals(2, keep.keys.getValue("robin@org.example").wraps.size)
    }

    @Test fun connectsByHandFromTheKeepScreen() {
        // Unlinking drops the stored credential, so the Keep screen offers to connect.
        access.unlink()
        keepFromTheWorkTab()
        assertNull(KeepTokenStore(app, signed.origin).load(keep.origin))
        tap(text(R.string.keep_connect))
        settle { shows(text(R.string.keep_set_up)) }
        // Connecting by hand stores the same credential again.
        assertEquals(access.credential, KeepTokenStore(app, signed.origin).load(keep.origin))
    }

    @Test fun opensAProjectsVaultFromItsMenuOnBrowse() {
        unlocked()
        // Adds the project subject "Harbour", with id p-1, to the work subjects.
        signed.control.work.subjects += CrmSubjectWire(id = "p-1", kind = CrmSubjectKind.PROJECT, title = "Harbour", status = "open")
        shell("/work")
        tap(text(R.string.work_browse_subjects))
        // The more button inside the Harbour row.
        val more = hasContentDescription(text(R.string.more)) and hasAnyAncestor(hasText("Harbour"))
        settle { compose.onAllNodes(more).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls to the first match before tapping it.
        compose.onAllNodes(more).onFirst().performScrollTo().performClick()
        tap(text(R.string.keep_vault_menu))
        settle { shows(text(R.string.keep_nothing_here)) && shows("Harbour") }
        // The new vault takes the project's id and title.
        assertEquals("p-1" to "Harbour", keep.vaults.values.single().let { it.projectId to it.name })
    }

    @Test fun approvesAndEndsAnAgentsReleaseFromItsCardInATeamThread() {
        unlocked()
        runBlocking {
            val vault = session.createVault("Ops", projectId = null, members = emptyList())
            session.createItem("Deploy key", KeepItemKind.LOGIN, KeepItemBody(password = "s3cret"), session.client.vault(vault.id))
        }
        val team = signed.control.team
        // Scout is added as a team agent, and a direct thread is opened between the first member
        // and Scout.
        val scout = ControlService.Owner("agent-scout", "scout@org.example", "Scout").also { team.agents += it }
        val thread = team.direct(signed.control.members.first(), listOf(scout.email))
        val agentKey = KeepCrypto.generateStaffKeypair().publicKey
        // Scout's message carries a release request for item "Deploy key" in vault "Ops", with the
        // agent's public key.
        team.post(thread, scout, "I need the deploy key", release = ThreadReleaseRequest("r1", "Ops", "Deploy key", "Deploy", "Ship the fix", 600, agentKey))
        shell("/team")
        tap("Scout")
        tap(text(R.string.keep_release_approve))
        // The first tap opens the approval. The wait ends once the release length shows and two
        // enabled approve nodes exist, and the next tap takes the last of them.
        settle { shows(text(R.string.keep_release_ends_in)) && compose.onAllNodes(hasText(text(R.string.keep_release_approve)) and isEnabled()).fetchSemanticsNodes().size == 2 }
        tap(text(R.string.keep_release_approve))
        // Approval shows on the thread's single message and as an approved release for "Deploy
        // key" in Keep.
        settle { thread.messages.singleOrNull()?.releaseState?.status == ThreadReleaseStatus.APPROVED }
        assertEquals("approved" to "Deploy key", keep.releases.values.single().let { it.status to it.itemName })
        // The card ends when the release Keep approved ends (15 minutes), not when the agent asked (10).
        assertEquals(java.time.Instant.parse(keep.releases.values.single().expiresAt).toEpochMilli(), thread.messages.single().releaseState!!.expiresAt)
        tap(text(R.string.keep_release_end_now))
        // Ending from the card ends both the thread's release state and Keep's release.
        settle { thread.messages.singleOrNull()?.releaseState?.status == ThreadReleaseStatus.ENDED && keep.releases.values.single().status == "ended" }
    }

    @Test fun opensCoreFromItsMenu() {
        // This Core service is not covered by @After, so it is stopped in finally.
        val core = CoreService.beside(signed.control)
        try {
            unlocked()
            keepFromTheWorkTab()
            menu(R.string.keep_open_in_core)
            // The menu starts an activity whose data is Core's origin.
            assertEquals(core.origin, shadowOf(app).nextStartedActivity?.dataString)
        } finally { core.stop() }
    }

    @Test fun anAgentsReleaseCardOpensItsSheetAtKeepsGateWhileKeepIsNotSetUp() {
        val team = signed.control.team
        val scout = ControlService.Owner("agent-scout", "scout@org.example", "Scout").also { team.agents += it }
        val thread = team.direct(signed.control.members.first(), listOf(scout.email))
        team.post(thread, scout, "I need the deploy key", release = ThreadReleaseRequest("r1", "Ops", "Deploy key", "Deploy", "Ship the fix", 600, KeepCrypto.generateStaffKeypair().publicKey))
        // unlocked is not called, so Keep is still unenrolled when the card's approve is tapped.
        shell("/team/agent/scout")
        tap(text(R.string.keep_release_approve))
        // The sheet opens at Keep's set-up gate.
        settle { shows(text(R.string.keep_set_up)) }
    }

    companion object {
        /**
         * The passphrase that unlocked enrols with, also typed on the set-up screen.
         */
        const val PASSPHRASE = "correct horse battery staple"
        /**
         * A code whose issuer, Router, is what the editor names the item it fills.
         */
        const val ROUTER_CODE = "otpauth://totp/Router:robin?secret=JBFHX9CSUMMI2IFV&issuer=Router"
    }
}
