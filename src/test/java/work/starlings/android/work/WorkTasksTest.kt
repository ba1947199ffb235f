/*
 * Drives the Work tab end to end: each test seeds the desk, opens WorkScreen, routes to a page as
 * a link would, then taps and types through the UI. Every write goes through the control service,
 * so the tests wait with until for the desk's maps to change rather than asserting at once. Issue
 * ids such as "acme/app#1" tie together the issue list, its project, its comments and its body.
 */
package work.starlings.android.work

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import work.starlings.android.R
import work.starlings.android.workspace.team.TeamStore
import work.starlings.contracts.CrmGithubRepo
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmUnownedSubject
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.GoalStatus
import work.starlings.stubs.control.ControlService
import java.io.File

/** Work: my tasks, the task page, a subject's tasks, issues, the board and hand-off, each run from WorkScreen against the stand-in. */
class WorkTasksTest : WorkTabTest() {
    /**
     * The one repository the tests link to a project or file issues in.
     */
    private val repo = CrmGithubRepo("acme/app", "acme", "app", null, null, true)

    /**
     * The issue id is "acme/app#" plus the number, and the same string keys issueSubjects,
     * issueComments and issueBodies.
     */
    private fun issue(number: Long, title: String) = CrmIssueWire(
        "acme/app#$number", number, "acme", "app", title, CrmIssueState.OPEN, "https://github.com/acme/app/issues/$number", emptyList(), comments = 0,
    ).also {
        desk.issues += it
        // Every seeded issue belongs to project p1, Apollo, so the tests that use it seed that
        // project first.
        desk.issueSubjects[it.id] = CrmUnownedSubject(CrmSubjectKind.PROJECT, "p1", "Apollo")
    }

    /**
     * Waits for the card, then fires its long-click through semantics.
     */
    private fun longPress(title: String) {
        shows(title)
        // The card's own long-click action: a touch gesture is lost when the card grows mid-press (a hand-off chip lands).
        compose.onAllNodes(hasText(title) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
    }

    /**
     * Filters my tasks by section, then switches to finished work, which shows the completed task
     * and hides the open one.
     */
    @Test
    fun myTasksFilterBySectionAndShowTheFinished() {
        WorkSeeds.project(desk, "p1", "Apollo")
        task("t1", "Draft the plan", "p1")
        task("t2", "Old report", "p1", status = "completed")
        open()
        go("/work/mine")
        shows("Draft the plan")
        tapDescribed(text(R.string.work_filter_my_tasks))
        // The Today choice is labelled with its count, here "0", because neither seeded task falls
        // into it.
        tap(text(R.string.work_counted, text(R.string.work_filter_today), "0"))
        shows(text(R.string.work_nothing_matches))
        // The filter menu is opened again for the second choice.
        tapDescribed(text(R.string.work_filter_my_tasks))
        tap(text(R.string.work_show_finished))
        shows("Old report")
        gone("Draft the plan")
    }

    /**
     * Edits the title and goal in one save, then moves the task to another project.
     */
    @Test
    fun taskPageEditsTheTaskAndItsGoalThenMovesIt() {
        WorkSeeds.project(desk, "p1", "Apollo")
        WorkSeeds.project(desk, "p2", "Zeus")
        desk.goals += "p1" to CrmGoal("g1", "Launch", GoalStatus.OPEN, createdAt = desk.stamp())
        task("t1", "Draft the plan", "p1")
        open()
        go("/work/task/t1")
        tap(text(R.string.work_edit_task))
        // The title field is found by the text it holds, which is the current title.
        type("Draft the plan", "Draft the final plan")
        tap(text(R.string.work_goal))
        tapDescribed("Launch")
        tap(text(R.string.work_save))
        // The title is checked only once the goal has landed, since both arrive in the same save.
        until { desk.tasks["t1"]!!.goalId == "g1" }
        assertEquals("Draft the final plan", desk.tasks["t1"]!!.title)
        tap(text(R.string.work_move_to))
        tap("Zeus")
        until { desk.tasks["t1"]!!.projectId == "p2" }
    }

    /**
     * Files the task as an issue in the project's linked repository, then deletes it.
     */
    @Test
    fun taskPageFilesTheTaskOnGithubThenDeletesIt() {
        WorkSeeds.project(desk, "p1", "Apollo")
        desk.repos["p1"] = listOf(repo)
        task("t1", "Draft the plan", "p1")
        open()
        go("/work/task/t1")
        tap(text(R.string.work_file_on_github))
        // The desk holds no issues yet, so the filed one is number 1.
        until { desk.tasks["t1"]!!.githubIssueNumber == 1L }
        assertEquals("Draft the plan", desk.issues.single().title)
        tap(text(R.string.work_delete))
        // The page's own button has the same text, so the tap is limited to the confirmation
        // dialog.
        tap(hasText(text(R.string.work_delete)) and hasAnyAncestor(isDialog()))
        until { "t1" !in desk.tasks }
    }

    /**
     * Accepts a proposal, completes a task from its checkbox and adds a task through the create
     * route.
     */
    @Test
    fun subjectTasksPaneDecidesProposalsCompletesAndAddsTasks() {
        WorkSeeds.project(desk, "p1", "Apollo")
        WorkSeeds.proposal(desk, "t9", "Write the brief", "p1")
        task("t1", "Book flights", "p1", mine = false)
        open()
        go("/work/project/p1?pane=tasks")
        shows(text(R.string.work_proposed))
        tap(text(R.string.work_accept))
        until { desk.tasks["t9"]!!.status == "pending" }
        tapDescribed(text(R.string.work_complete_task, "Book flights"))
        until { desk.tasks["t1"]!!.status == "completed" }
        // The new=task parameter opens the create form on the same pane.
        go("/work/project/p1?pane=tasks&new=task")
        type(text(R.string.work_task_title), "Order badges")
        tap(text(R.string.work_save))
        until { desk.tasks.values.any { it.title == "Order badges" && it.projectId == "p1" } }
    }

    /**
     * Goals belong to p1 only, so a form opened on the lead must not offer them.
     */
    @Test
    fun aLeadOpenedOverAProjectOffersNoneOfTheProjectsGoals() {
        WorkSeeds.project(desk, "p1", "Apollo")
        desk.subjects += CrmSubjectWire(id = "l1", kind = CrmSubjectKind.LEAD, title = "Northwind deal", status = "open")
        desk.goals += "p1" to CrmGoal("g1", "Launch", GoalStatus.OPEN, createdAt = desk.stamp())
        open()
        go("/work/project/p1?pane=tasks&new=task")
        shows(text(R.string.work_goal))
        // The lead takes the project's place on the page; its new task has no goal to offer.
        go("/work/lead/l1?pane=tasks&new=task")
        gone(text(R.string.work_goal))
        // The due date still shows, which proves the form is open and only the goal field is
        // missing.
        shows(text(R.string.work_due_date))
    }

    /**
     * Links a repository, lists its issues, then files an issue with an image and an assignee.
     */
    @Test
    fun issuesPaneLinksARepoListsIssuesAndFilesOneWithAnImage() {
        WorkSeeds.project(desk, "p1", "Apollo")
        desk.githubRepos += repo
        // This login is what lets the assignee picker offer robin.
        desk.githubLogins["robin@org.example"] = "robin"
        issue(1, "Crash on start")
        val image = File(app.cacheDir, "chart.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        open()
        go("/work/project/p1?pane=issues")
        tap(text(R.string.work_link_repo))
        tap("acme/app")
        until { desk.repos["p1"].orEmpty().isNotEmpty() }
        shows("Crash on start")
        // The project now has a repository, so its menus stop offering to link one.
        assertTrue(desk.subjects.single { it.id == "p1" }.hasRepo == true)
        go("/work/project/p1?pane=issues&new=issue")
        type(text(R.string.work_title_field), "Dark mode")
        tap(text(R.string.work_attach_image))
        // Robolectric records the document picker intent instead of launching a picker.
        val activity = shadowOf(compose.activity)
        until { activity.peekNextStartedActivityForResult() != null }
        val picked = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked.intent.action)
        // The picked file's URI is delivered on the UI thread as the picker's result.
        compose.runOnUiThread { activity.receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image))) }
        until { desk.issueImages.isNotEmpty() }
        tap(text(R.string.work_assignees))
        tapDescribed("robin")
        // The close button in the sheet over the page is the last match, not the first.
        tap(text(R.string.work_close), last = true)
        tap(text(R.string.work_file))
        until { desk.issues.any { it.title == "Dark mode" } }
        assertEquals(listOf("robin"), desk.issues.single { it.title == "Dark mode" }.assignees?.map { it.login })
        // The new issue is number 2, and its body links the uploaded image.
        assertTrue(desk.issueBodies["acme/app#2"]!!.contains("/api/issue-images/"))
    }

    /**
     * Comments on an issue from its page, then closes it.
     */
    @Test
    fun issuePageCommentsAndClosesTheIssue() {
        WorkSeeds.project(desk, "p1", "Apollo")
        desk.repos["p1"] = listOf(repo)
        issue(1, "Crash on start")
        open()
        go("/work/issue/acme/app/1")
        shows("Crash on start")
        type(text(R.string.work_write_comment), "Seen on Android 15")
        tapDescribed(text(R.string.work_comment))
        until { desk.issueComments["acme/app#1"].orEmpty().any { it.body == "Seen on Android 15" } }
        tap(text(R.string.work_close_issue))
        until { desk.issues.single().state == CrmIssueState.CLOSED }
    }

    /**
     * Hands a board card to an agent, then moves it to Doing.
     */
    @Test
    fun boardHandsACardToAnAgentAndMovesIt() {
        WorkSeeds.project(desk, "p1", "Apollo")
        task("t1", "Book flights", "p1")
        signed.control.team.agents += ControlService.Owner("agent-ada", "ada@org.example", "Ada Agent")
        // The roster is loaded before the screen opens, so the hand-off sheet can list the agent.
        val team = TeamStore(account).also { runBlocking { it.refresh() } }
        open(team)
        go("/work/project/p1?pane=board")
        longPress("Book flights")
        tap(text(R.string.work_hand_off_menu))
        type(text(R.string.work_done_when_placeholder), "Tickets are booked")
        type(text(R.string.work_deliverable_placeholder), "The booking codes")
        tap(text(R.string.work_hand_off))
        // The hand-off lands as a team thread message that carries the done-when text and refers
        // to the task.
        until {
            signed.control.team.threads.values.flatMap { it.messages }
                .any { m -> m.text.contains("Tickets are booked") && m.refs.orEmpty().any { it.id == "t1" } }
        }
        // The hand-off sheet, which names the task too, has left before the card is pressed again.
        gone(text(R.string.work_hand_off))
        longPress("Book flights")
        tap(text(R.string.work_stage_doing))
        // Doing is written as the task status "in_progress".
        until { desk.tasks["t1"]!!.status == "in_progress" }
    }
}
