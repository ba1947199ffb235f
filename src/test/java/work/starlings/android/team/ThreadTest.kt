/*
 * Robolectric Compose tests that drive a member's conversations through the Team tab, or through a
 * project's Talk pane in the Work tab, against the data held by a TeamStandIn. Each test seeds
 * threads, people and service records on `stand`, sets the screen once, and finds controls by
 * their text, content description or click label. It then waits with `until`, which polls the
 * seeded service records (messages, read marks, uploads, decisions) or the semantics tree after
 * each idle pass. Before every test the FileProvider roots are cleared, and after it the stand is
 * closed.
 */
package work.starlings.android.team

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import java.net.InetAddress
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.annotation.Config
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.WorkScreen
import work.starlings.contracts.AgentManifestSkill
import work.starlings.contracts.AgentManifestWire
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.InboxTalkItem
import work.starlings.android.workspace.work.WorkStore
import kotlinx.coroutines.MainScope
import work.starlings.stubs.control.calls
import work.starlings.stubs.device.Microphone
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import work.starlings.android.testing.Picker
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.R
import work.starlings.android.workspace.team.Faces
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.android.workspace.team.TeamMedia
import work.starlings.android.workspace.team.rememberTeamStore
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.ThreadMessageRef
import work.starlings.contracts.ThreadMessageRefKind
import work.starlings.contracts.ThreadMessageType
import work.starlings.contracts.ThreadQuestion
import work.starlings.contracts.ThreadQuestionMode
import work.starlings.contracts.ThreadQuestionOption
import work.starlings.contracts.ThreadReleaseRequest

/** A conversation's jobs, from the Team tab or a project's Talk pane in the Work tab; captures from the camera and the microphone; an agent's card, a link's preview, About's new task. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h2000dp")
class ThreadTest {
    /**
     * One rule per test instance, so each test may call `setContent` only once; a test that needs
     * another screen state gets there by interaction.
     */
    @get:Rule val compose = createComposeRule()
    /**
     * JUnit builds a fresh ThreadTest for each test method, so every test gets its own stand, with
     * the people robin, bea and scout and its own team and control records; `stop` closes it.
     */
    private val stand = TeamStandIn()

    /**
     * FileProvider caches each authority's roots statically, so tests that share files (plan.txt,
     * the camera captures) would otherwise resolve them against an earlier test's directory.
     */
    @org.junit.Before fun roots() = work.starlings.android.testing.forgetSharedFileRoots()

    @After fun stop() = stand.close()

    /** Waits, the composition kept current, until [done]. */
    private fun until(done: () -> Boolean) = work.starlings.android.call.until { compose.waitForIdle(); done() }

    /**
     * Matches by substring and only counts nodes in the tree: `shows("Hello")` is true while
     * "Hello there" is on screen, and rows a lazy list has not composed are not found.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches exact text and clicks the first node, such as a roster row or a menu item.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performClick()
    /**
     * Long-presses the last node with exactly this text, which opens the actions (react, edit,
     * withdraw, reply and so on) that later taps choose from.
     */
    private fun hold(text: String) = compose.onAllNodes(hasText(text)).onLast().performTouchInput { longClick() }
    /**
     * Resolves resources through the app, so expected labels follow whatever locale the app
     * reports.
     */
    private fun string(id: Int, vararg args: Any) = stand.app.getString(id, *args)
    /**
     * Found by the "message to Bea" description, so it exists only while Bea's conversation is
     * open.
     */
    private val composer get() = compose.onNodeWithContentDescription(string(R.string.team_message_to, "Bea"))

    /** Opens Robin's conversation with Bea from the roster. */
    private fun openBea() {
        // The roster fills asynchronously, so the name is awaited before it is tapped.
        until { shows("Bea Finch") }
        tap("Bea Finch")
        // The composer's description appearing is the sign that the conversation screen, and not
        // just the roster, is showing.
        until { shows(string(R.string.team_message_to, "Bea")) }
    }

    @Test fun aConversationOpensWithItsHistoryPagesBackAndIsRead() {
        val thread = stand.direct(stand.bea)
        // Posts 55 notes, "Note 0" to "Note 54"; the test then expects the newest to show at once
        // and "Note 0" only after loading earlier messages.
        repeat(55) { stand.team.post(thread, stand.bea, "Note $it") }
        compose.setContent { stand.Tab() }
        openBea()
        // Opening must mark the thread read up to the newest message: Robin's last-read time
        // equals the last message's `sentAt`.
        until { shows("Note 54") && thread.lastRead[stand.robin.email] == thread.messages.last().sentAt }
        // Scrolls to the top so the load-earlier control gets composed and can be tapped.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        tap(string(R.string.thread_load_earlier))
        // The scroll sits inside the poll because earlier messages arrive asynchronously and are
        // added above; each pass scrolls near the top again until "Note 0" is composed.
        until { compose.onNode(hasScrollAction()).performScrollToIndex(1).let { shows("Note 0") } }
    }

    @Test fun aMentionReadInTeamLeavesWorksInbox() {
        val thread = stand.direct(stand.bea)
        stand.team.post(thread, stand.bea, "Lunch, Robin?", mentions = listOf(stand.robin.email))
        val desk = stand.control.work
        // Seeds the Work inbox with a talk item keyed `mention:<thread id>`, built from Robin's
        // summary of the thread, as if the mention had reached it.
        desk.items["mention:${thread.id}"] = desk.now() to InboxTalkItem("mention:${thread.id}", desk.now(), thread = stand.team.summary(thread, stand.robin))
        compose.setContent { stand.Tab() }
        openBea()
        until { thread.lastRead[stand.robin.email] == thread.messages.last().sentAt }
        // A separate WorkStore, refreshed synchronously, reads the inbox back, so the check goes
        // through the Work inbox and not the Team screen's own state.
        val work = WorkStore(stand.account, MainScope()).also { runBlocking { it.refreshInbox() } }
        // Reading the conversation in Team must have removed the talk item from the Work inbox.
        assertTrue(work.inbox!!.items.none { it is InboxTalkItem })
    }

    @Test fun aMessageGoesOutWithTheTeammatesItMentionsFormattedAndAPasteIsSent() {
        val thread = stand.direct(stand.bea)
        stand.team.post(thread, stand.bea, "Hello there")
        compose.setContent { stand.Tab() }
        openBea()
        until { shows("Hello there") }
        // `@bea` is meant to resolve to a mention, and the asterisks are Markdown that must be
        // sent unchanged.
        composer.performTextInput("@bea **lunch** at noon?")
        compose.onNodeWithContentDescription(string(R.string.thread_send)).performClick()
        // The text goes out as typed, and the mentions list holds Bea's email resolved from
        // `@bea`.
        until { thread.messages.any { it.text == "@bea **lunch** at noon?" && it.mentions == listOf(stand.bea.email) } }
        // The substring "lunch" shows both raw and rendered, so this waits only for the sent
        // message to appear.
        until { shows("lunch") }
        compose.onNodeWithContentDescription(string(R.string.thread_format)).performClick()
        tap(string(R.string.thread_bold))
        compose.onNodeWithContentDescription(string(R.string.thread_send)).performClick()
        // The bold action fills the composer with `thread_bold_text` wrapped in `**`, and sending
        // sends that.
        until { thread.messages.last().text == "**${string(R.string.thread_bold_text)}**" }
        // The clip's label is empty; only its text matters to paste-and-send.
        stand.app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "Pasted plan"))
        compose.onNodeWithContentDescription(string(R.string.thread_attach)).performClick()
        // Paste-and-send sends the clipboard text straight away, without staging it in the
        // composer.
        tap(string(R.string.thread_paste_and_send))
        until { thread.messages.last().text == "Pasted plan" }
    }

    @Test fun aFileIsStagedUploadedSentAndOpenedAndFacesLoad() {
        // A real 4×4 PNG, so face decoding has image bytes to work on.
        val picture = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        stand.team.avatars[stand.bea.email] = picture
        // The presence's update stamp 7 matches the version that `Faces.load` is asked for next.
        stand.team.presenceOf(stand.bea.email).avatarUpdatedAt = 7
        // A face loads through TeamMedia for Bea at version 7.
        assertNotNull(runBlocking { Faces.load(TeamMedia(stand.account), stand.bea.email, 7) })
        val file = File(stand.app.cacheDir, "plan.txt").apply { writeText("the plan") }
        val thread = stand.direct(stand.bea)
        stand.team.post(thread, stand.bea, "Hello there")
        compose.setContent {
            // The Picker answers the files action with this file's Uri.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(Uri.fromFile(file))) { stand.Tab() }
        }
        openBea()
        until { shows("Hello there") }
        compose.onNodeWithContentDescription(string(R.string.thread_attach)).performClick()
        tap(string(R.string.thread_files))
        // A remove-file control showing means the picked file is staged.
        until { shows(string(R.string.thread_remove_file)) }
        compose.onNodeWithContentDescription(string(R.string.thread_send)).performClick()
        // The message carries one attachment named plan.txt, and the service's single stored file
        // (`second` of the `files` value) holds the file's text.
        until { thread.messages.last().attachments?.singleOrNull()?.name == "plan.txt" && stand.team.files.values.single().second?.decodeToString() == "the plan" }
        // After sending, the file shows in the thread and nothing is left staged.
        until { shows("plan.txt") && !shows(string(R.string.thread_remove_file)) }
        tap("plan.txt")
        // Tapping the attachment starts an ACTION_VIEW activity, read from Robolectric's queue of
        // started activities.
        until { shadowOf(stand.app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
    }

    @Test @Config(shadows = [Microphone::class]) fun aPhotoAClipAndAVoiceMemoAreCapturedStagedAndSent() {
        // Declaring a camera and granting both permissions lets the camera, video and voice
        // actions run without a permission prompt.
        shadowOf(stand.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(stand.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val picture = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // The camera writes into the capture file the app handed it, the microphone (its stand-in) the take.
        val captures = File(stand.app.cacheDir, "captures")
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // Writes the PNG into the file named by the last segment of the output Uri the app
                // passed, inside `captures`, then reports success with `true`.
                File(captures, (input as Uri).lastPathSegment!!).writeBytes(picture)
                dispatchResult(requestCode, true)
            }
        }
        val thread = stand.direct(stand.bea)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { stand.Tab() }
        }
        openBea()
        // Counts staged items by their remove-file controls.
        val staged = { count: Int -> compose.onAllNodes(hasText(string(R.string.thread_remove_file))).fetchSemanticsNodes().size == count }
        // Camera, video and voice are captured in that order, and after each the staged count must
        // be one higher: 1, 2, then 3.
        listOf(R.string.thread_camera, R.string.thread_video, R.string.thread_voice_message).forEachIndexed { index, way ->
            compose.onNodeWithContentDescription(string(R.string.thread_attach)).performClick()
            tap(string(way))
            // Voice recording runs until its stop control is tapped; the stop control is awaited
            // because it appears only once recording has begun.
            if (way == R.string.thread_voice_message) {
                until { compose.onAllNodes(hasContentDescription(string(R.string.thread_stop))).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithContentDescription(string(R.string.thread_stop)).performClick()
            }
            until { staged(index + 1) }
        }
        compose.onNodeWithContentDescription(string(R.string.thread_send)).performClick()
        // One message carries all three captures, checked by name as a set, and staging is empty
        // again.
        until { thread.messages.lastOrNull()?.attachments?.map { it.name }?.toSet() == setOf("photo.jpg", "video.mp4", "voice.m4a") && staged(0) }
    }

    @Test fun aMessageIsReactedToEditedAndWithdrawnAndTheThreadMutedAndArchived() {
        val thread = stand.direct(stand.bea)
        stand.team.post(thread, stand.bea, "Hello")
        stand.team.post(thread, stand.robin, "Draft")
        compose.setContent { stand.Tab() }
        openBea()
        until { shows("Hello") }
        hold("Hello")
        // The reaction item's text is the emoji, two spaces, then the localized "react with thumbs
        // up" label.
        tap("👍  " + string(R.string.thread_react_with, string(R.string.reaction_thumbs_up)))
        // Only Robin's reaction is recorded, on the first message, "Hello".
        until { thread.messages.first().reactions?.single()?.reactors == listOf(stand.robin.email) }
        hold("Draft")
        tap(string(R.string.thread_edit))
        // Edit mode puts the message into the composer; replacing its text and sending updates
        // that message.
        composer.performTextReplacement("Final")
        compose.onNodeWithContentDescription(string(R.string.thread_send)).performClick()
        // The last message is still the same one, now reading "Final", with `editedAt` set.
        until { thread.messages.last().text == "Final" && thread.messages.last().editedAt != null }
        until { shows("Final") }
        hold("Final")
        tap(string(R.string.thread_withdraw))
        // The first withdraw tap opens a confirmation; the last node with the same text is its
        // confirming button.
        compose.onAllNodes(hasText(string(R.string.thread_withdraw))).onLast().performClick()
        until { thread.messages.last().deletedAt != null }
        compose.onNodeWithContentDescription(string(R.string.thread_options)).performClick()
        tap(string(R.string.thread_mute))
        // Robin's mute time must lie ahead of the team's clock; a missing entry counts as 0.
        until { (thread.mutedUntil[stand.robin.email] ?: 0) > stand.team.now() }
        compose.onNodeWithContentDescription(string(R.string.thread_options)).performClick()
        tap(string(R.string.thread_archive))
        until { thread.archivedAt[stand.robin.email] != null }
        compose.onNodeWithContentDescription(string(R.string.thread_options)).performClick()
        // After archiving, the same options menu offers unarchive, which clears Robin's archive
        // time.
        tap(string(R.string.thread_unarchive))
        until { thread.archivedAt[stand.robin.email] == null }
    }

    @Test fun anAgentsQuestionIsAnsweredAndItsReleaseCardShows() {
        // A direct thread between Robin and the agent Scout.
        val thread = stand.team.direct(stand.robin, listOf(stand.scout.email))
        // A single-choice question with the options a, Staging and b, Production.
        stand.team.post(thread, stand.scout, "Which one?", question = ThreadQuestion(ThreadQuestionMode.SINGLE, listOf(ThreadQuestionOption("a", "Staging"), ThreadQuestionOption("b", "Production"))))
        stand.team.post(thread, stand.scout, "I need the deploy key", release = ThreadReleaseRequest("r1", "Ops", "Deploy key", "Deploy", "Ship the fix", 600, "pk"))
        compose.setContent { stand.Tab() }
        until { shows("Scout") }
        tap("Scout")
        // Options are found by content description, not by text.
        until { compose.onAllNodes(hasContentDescription("Staging")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Staging").performClick()
        // Choosing Staging sends an answer whose option ids are exactly ["a"].
        until { thread.messages.any { it.questionAnswer?.optionIds == listOf("a") } }
        // `thread_answered_by` is formatted with an empty second argument and trimmed, so the
        // substring match holds whatever the real line shows after Robin's name.
        until { shows(string(R.string.thread_answered_by, "Robin", "").trimEnd()) && shows(string(R.string.keep_release_card)) && shows("Deploy key") }
    }

    // A dialog over the composer: narrow, as robolectric#8460 needs.
    @Test @Config(qualifiers = "w320dp-h2000dp") fun anAgentsFaceOpensItsManifestCard() {
        // Gives Scout a manifest with a description and one skill, Filing.
        stand.team.manifests[stand.scout.email] = AgentManifestWire("Files the team's paperwork", skills = listOf(AgentManifestSkill("Filing")))
        stand.team.post(stand.team.direct(stand.robin, listOf(stand.scout.email)), stand.scout, "Filed it")
        compose.setContent { stand.Tab() }
        until { shows("Scout") }
        tap("Scout")
        // Scout's face has no text, so it is found by the label of its click action.
        val face = SemanticsMatcher("opens About Scout") { it.config.getOrNull(SemanticsActions.OnClick)?.label == string(R.string.team_about_peer, "Scout") }
        until { compose.onAllNodes(face).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(face).performClick()
        // The card shows the manifest's description and its skill.
        until { shows("Files the team's paperwork") && shows("Filing") }
    }

    @Test fun aLinksPreviewCardShowsUnderItsMessageWithThePagesPictureAndOpensThePage() {
        // A web page on this machine, over https (the only links previewed), that the service reads for the preview.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // `use` shuts the server down when the block ends, even if a wait fails.
        MockWebServer().use { page ->
            page.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
            // MockWebServer answers queued responses in order, so the page must come first and the
            // picture second; `og:image` is relative, so it resolves against the page's address.
            page.enqueue(MockResponse.Builder().setHeader("content-type", "text/html")
                .body("""<title>Roof plans</title><meta property="og:image" content="/roof.png"><meta property="og:image:alt" content="Roof sketch">""").build())
            val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
            // An 8×4 PNG served as the page's picture.
            page.enqueue(MockResponse.Builder().setHeader("content-type", "image/png").body(okio.Buffer().write(png)).build())
            // Port 0 takes any free port on the loopback address.
            page.start(InetAddress.getByName("127.0.0.1"), 0)
            val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
            // The preview reader trusts only this test certificate, so it can fetch from the local
            // server over https.
            stand.control.calls.previewReader = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
            // The message holds the page's https address.
            stand.team.post(stand.direct(stand.bea), stand.bea, "Plans: ${page.url("/plans")}")
            compose.setContent { stand.Tab() }
            openBea()
            // The picture comes from the service's own origin, the only one the app fetches pictures from.
            until { shows("Roof plans") && compose.onAllNodes(hasContentDescription("Roof sketch")).fetchSemanticsNodes().isNotEmpty() }
            tap("Roof plans")
            // Tapping the card's title starts an activity whose data is the page address.
            until { shadowOf(stand.app).peekNextStartedActivity()?.dataString == page.url("/plans").toString() }
        }
    }

    // Narrow, for the picker's search dialog (robolectric#8460).
    @Test @Config(qualifiers = "w320dp-h2000dp") fun aThreadsAboutSheetStartsANewTaskUnderAProject() {
        // The project p1 titled Brochure is the one the new task is started under.
        stand.control.work.subjects += CrmSubjectWire(id = "p1", kind = CrmSubjectKind.PROJECT, title = "Brochure")
        compose.setContent { stand.Tab() }
        openBea()
        compose.onNodeWithContentDescription(string(R.string.thread_options)).performClick()
        tap(string(R.string.team_about_peer, "Bea Finch"))
        until { shows(string(R.string.team_new_task)) }
        tap(string(R.string.team_new_task))
        // The subject picker's button is matched by a description that contains " or " and is
        // clickable.
        val subject = hasContentDescription(" or ", substring = true) and hasClickAction()
        until { compose.onAllNodes(subject).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(subject).performClick()
        until { shows("Brochure") }
        tap("Brochure")
        // Choosing the project hands the Work surface a route to p1's tasks pane with a new task
        // opened.
        until { stand.navigator.take(MemberSurface.WORK) == "/work/project/p1?pane=tasks&new=task" }
    }

    @Test fun aSubjectsTalkPaneRecordsADecisionSavesAQuickNoteAndTakesAReply() {
        // An open project, so its Talk pane can be opened.
        stand.control.work.subjects += CrmSubjectWire(id = "p1", kind = CrmSubjectKind.PROJECT, title = "Brochure", status = "open")
        // The Work tab as the shell holds it, opened at the project's Talk pane as a link opens it.
        WorkManagerTestInitHelper.initializeTestWorkManager(stand.app)
        // Animator scale 0 makes animations finish at once.
        Settings.Global.putFloat(stand.app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The route is queued before composition, so WorkScreen starts at p1's Talk pane.
        stand.navigator.open(MemberSurface.WORK, "/work/project/p1?pane=talk")
        compose.setContent {
            // WorkScreen gets a team store for the same account and this navigator through
            // composition locals.
            CompositionLocalProvider(LocalTeamStore provides rememberTeamStore(stand.account) {}, LocalWorkspaceNavigator provides stand.navigator) {
                WorkScreen(stand.account)
            }
        }
        until { compose.onAllNodes(hasContentDescription(string(R.string.thread_options))).fetchSemanticsNodes().isNotEmpty() }
        // Opening the pane brings up a thread tied to the project; it is awaited before being
        // read.
        until { stand.team.threads.values.any { it.subject == (CrmSubjectKind.PROJECT to "p1") } }
        // Exactly one thread is tied to p1; `single` fails if there is none or more than one.
        val channel = stand.team.threads.values.single { it.subject == (CrmSubjectKind.PROJECT to "p1") }
        // The composer is found by the start of its description.
        compose.onNode(hasContentDescription("Message the", substring = true)).performTextInput("We go with blue")
        compose.onNodeWithContentDescription(string(R.string.thread_send)).performClick()
        until { shows("We go with blue") }
        hold("We go with blue")
        tap(string(R.string.thread_mark_as_decision))
        // The single decision's source points at the channel's only message.
        until { stand.team.decisions.singleOrNull()?.sourceRef == channel.messages.single().id }
        hold("We go with blue")
        tap(string(R.string.thread_save_as_quick_note))
        // The quick note is saved with the message text as its body.
        until { stand.control.work.notes.values.any { it.body == "We go with blue" } }
        hold("We go with blue")
        tap(string(R.string.thread_reply))
        compose.onNode(hasContentDescription("Message the", substring = true)).performTextInput("Agreed")
        compose.onNodeWithContentDescription(string(R.string.thread_send)).performClick()
        // The reply is the last message and points at the first, "We go with blue".
        until { channel.messages.last().let { it.text == "Agreed" && it.replyToMessageId == channel.messages.first().id } }
    }

    @Test fun aTaskChipOpensItsPageAboveTheThreadAndBackReturns() {
        val thread = stand.direct(stand.bea)
        // An EVENT message carrying a task reference to t1.
        stand.team.post(thread, stand.bea, "Done: ", ThreadMessageType.EVENT, refs = listOf(ThreadMessageRef(ThreadMessageRefKind.TASK, "t1")))
        compose.setContent { stand.Tab() }
        openBea()
        // The task page is recognized by a heading with the localized task title.
        val taskPage = isHeading() and hasText(string(R.string.work_task))
        until { compose.onAllNodes(hasContentDescription(string(R.string.thread_ref_open_task))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(string(R.string.thread_ref_open_task)).performClick()
        until { compose.onAllNodes(taskPage).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(string(R.string.work_back)).performClick()
        // Back closes the task page and leaves the thread showing.
        until { compose.onAllNodes(taskPage).fetchSemanticsNodes().isEmpty() && shows("Done: ") }
        // Opening the task and coming back posted nothing to the thread.
        assertEquals(1, thread.messages.size)
    }
}
