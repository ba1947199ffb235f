package work.starlings.android.work

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import work.starlings.android.workspace.work.SubjectRef
import work.starlings.android.workspace.work.TaskKeys
import work.starlings.android.workspace.work.TaskWrites
import work.starlings.android.workspace.work.WorkRoute
import work.starlings.contracts.CrmSubjectKind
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
}
