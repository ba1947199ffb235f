package work.starlings.android.work

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import work.starlings.android.WorkStageWrite
import work.starlings.android.workspace.work.BoardMoves
import work.starlings.android.workspace.work.IssueFilter
import work.starlings.android.workspace.work.SubjectRef
import work.starlings.android.workspace.work.TaskDraft
import work.starlings.android.workspace.work.TaskKeys
import work.starlings.android.workspace.work.TaskWrites
import work.starlings.android.workspace.work.WorkRoute
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTeamMember
import work.starlings.contracts.CrmTaskSubjectRefWire
import work.starlings.contracts.Patch

/** The rules the Work tab's links and task writes rest on. */
class WorkRulesTest {
    @Test
    fun deepLinksOpenTheirPages() {
        assertEquals(WorkRoute.Task("t1"), WorkRoute.parse("/work/task/t1"))
        assertEquals(WorkRoute.MyTasks, WorkRoute.parse("/work/mine"))
        assertEquals(WorkRoute.Issue("acme", "app", 12), WorkRoute.parse("/work/issue/acme/app/12"))
        assertEquals(
            WorkRoute.Subject(CrmSubjectKind.PROJECT, "p 1", pane = "tasks", taskId = "t1", create = "task"),
            WorkRoute.parse("/work/project/p%201?pane=tasks&task=t1&new=task"),
        )
        // A character outside the BMP, as a decoded link carries it, keeps both its halves.
        assertEquals(WorkRoute.Contact("ada\uD83D\uDE80"), WorkRoute.parse("/work/contact/ada\uD83D\uDE80"))
        // An unknown create form still opens the record; a decision id reaches the overview.
        assertNull(WorkRoute.parse("/work/lead/l1?new=spaceship").let { (it as WorkRoute.Subject).create })
        assertEquals("d1", (WorkRoute.parse("/work?decision=d1") as WorkRoute.Overview).decisionId)
        // Outside /work, or an issue number too large, is no Work route.
        assertNull(WorkRoute.parse("/calendar/day"))
        assertNull(WorkRoute.parse("/work/issue/acme/app/99999999999999999999"))
    }

    @Test
    fun taskWritesNameTheirFields() {
        // A goal is written as the task's goal, not as a parent task.
        assertEquals(Patch.Value("g1"), TaskWrites.goal("g1").goalId)
        // A move states where the task comes from and sets only the destination's key.
        val moved = TaskWrites.move(TaskKeys(projectId = "p1"), SubjectRef(CrmSubjectKind.ORGANIZATION, "o1", "Acme"))
        assertEquals(CrmTaskSubjectRefWire(projectId = Patch.Value("p1")), moved.movedFrom)
        assertEquals(Patch.Value("o1"), moved.organizationId)
        assertEquals(Patch.Omit, moved.projectId)
    }

    @Test
    fun taskDraftsWriteTheAssigneeAndPreselectTheMember() {
        val team = listOf(CrmTeamMember("u1", "Ada", "ada@org.example"), CrmTeamMember("u2", "Robin", "Robin@Org.example"))
        // A new team task nobody is assigned to is the signed-in member's.
        val draft = TaskDraft(title = " Ship it ").preselectingSelf(team, " robin@org.example")
        val create = draft.create(SubjectRef(CrmSubjectKind.LEAD, "l1", "Lead"))
        assertEquals(Patch.Value("u2"), create.assignedTo)
        assertEquals(Patch.Value("l1"), create.leadId)
        assertEquals("Ship it", create.title)
        // An edit is left alone, and handing the task to the client clears the assignee.
        assertEquals("u1", TaskDraft("t1", assignedTo = "u1").preselectingSelf(team, "robin@org.example").assignedTo)
        assertEquals(Patch.Null, draft.withSide(work.starlings.android.workspace.work.TaskSide.CLIENT).update().assignedTo)
    }

    @Test
    fun boardMovesAndIssueFiltersAskForWhatTheyShow() {
        assertEquals("completed", BoardMoves.taskUpdate(WorkStageWrite.Task("completed")).status?.value)
        val issue = CrmIssueWire("i1", 3, "acme", "app", "Crash", CrmIssueState.OPEN, "https://github.com/acme/app/issues/3", listOf("bug"), comments = 0)
        assertEquals(listOf("bug", "done"), BoardMoves.issueUpdate(issue, "p1", WorkStageWrite.Issue("closed", "completed", listOf("bug", "done"))).labels)
        // Picking the sole label again clears it; "none" asks for unassigned issues.
        val filter = IssueFilter().toggleLabel("bug")
        assertEquals(listOf("bug"), filter.labels)
        assertEquals(emptyList<String>(), filter.toggleLabel("bug").labels)
        assertEquals("none", filter.noAssignee().query("p1").assignee)
        assertEquals("4", IssueFilter().selectMilestone("4").query("p1").milestone)
    }
}
