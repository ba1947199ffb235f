/*
 * Renders a drill-down stack of team pages kept in a caller-owned SnapshotStateList, where only
 * the last entry is shown and every navigation callback pushes onto, pops from or replaces an
 * entry of that list. teamRefDoors and the subject screen push unloaded refs, and a task ref is
 * fetched by TaskDoor and then swapped in place for a loaded Task page, so back skips the loading
 * page. Issue refs are delegated to IssueDoor.
 */
package work.starlings.android.workspace.team

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import work.starlings.android.R
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.workspace.work.ContactScreen
import work.starlings.android.workspace.work.IssueDoor
import work.starlings.android.workspace.work.IssueScreen
import work.starlings.android.workspace.work.SubjectRef
import work.starlings.android.workspace.work.SubjectScreen
import work.starlings.android.workspace.work.TaskScreen
import work.starlings.android.workspace.work.TaskSource
import work.starlings.android.workspace.work.WorkStore
import work.starlings.android.workspace.work.workMessage
import work.starlings.contracts.CrmTaskWire

// Team drill-down doors: a task or issue ref pushes its loading page onto the stack.
internal fun teamRefDoors(stack: androidx.compose.runtime.snapshots.SnapshotStateList<TeamRefPage>): ThreadRefDoors =
    ThreadRefDoors(
        openTask = { id -> stack.add(TeamRefPage.TaskRef(id)) },
        openIssue = { owner, repo, number -> stack.add(TeamRefPage.IssueRef(owner, repo, number)) },
        showOverview = null,
    )

/** Shows the top page of a team drill-down stack; back pops one level,
 *  and links on the shown page push the next level. */
@Composable
internal fun TeamRefStack(store: WorkStore, stack: SnapshotStateList<TeamRefPage>) {
    // An empty stack draws nothing and registers no BackHandler, so system back falls through to
    // whatever handles it outside.
    val page = stack.lastOrNull() ?: return
    // Keyed on the list so the lambda stays stable across recompositions; the emptiness check
    // keeps removeAt from getting index -1 on a stale call. Example: [Subject, Task] becomes
    // [Subject].
    val back: () -> Unit = remember(stack) { { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) } }
    val open: (SubjectRef) -> Unit = remember(stack) { { ref -> stack.add(TeamRefPage.Subject(ref)) } }
    // Takes system back while this stack is shown, popping exactly one level per press.
    BackHandler(onBack = back)
    when (page) {
        is TeamRefPage.TaskRef -> TaskDoor(store, page.id, back) { task -> stack[stack.lastIndex] = TeamRefPage.Task(task, null) }
        is TeamRefPage.IssueRef -> IssueDoor(store, page.owner, page.repo, page.number, null, back)
        is TeamRefPage.Subject -> SubjectScreen(
            store, page.ref, back, { issue, projectId ->
                stack.add(TeamRefPage.Issue(issue, projectId))
            }, onOpenSubject = open, onOpenContact = { id -> stack.add(TeamRefPage.Contact(id)) },
            onOpenIssueRef = { owner, repo, issueNumber, _ -> stack.add(TeamRefPage.IssueRef(owner, repo, issueNumber)) },
            // Replace this subject page in place with the new ref.
            onReplaceSubject = { ref -> val index = stack.indexOf(page); if (index >= 0) stack[index] = TeamRefPage.Subject(ref) },
            onOpenTask = { task, taskRef -> stack.add(TeamRefPage.Task(task, taskRef)) },
        )
        is TeamRefPage.Task -> TaskScreen(store, remember(page) { TaskSource.Full(page.task, page.subject) }, back, open)
        is TeamRefPage.Issue -> IssueScreen(store, page.issue, page.projectId, back)
        is TeamRefPage.Contact -> ContactScreen(store, page.id, back, open)
    }
}

/** Fetches one task and hands it to [onLoaded]; shows placeholder rows or the error until then. */
@Composable
private fun TaskDoor(store: WorkStore, id: String, onBack: () -> Unit, onLoaded: (CrmTaskWire) -> Unit) {
    // Keyed on id so a different task starts with no leftover error.
    val error = remember(id) { mutableStateOf<String?>(null) }
    // Restarting on id cancels the previous fetch, so a stale result cannot reach onLoaded.
    LaunchedEffect(id) {
        try {
            // In TeamRefStack onLoaded replaces the top entry, which removes this door from
            // composition and cancels this effect.
            onLoaded(store.client.call(WorkRoutes.task(id)).task)
        } catch (err: Exception) {
            // Cancellation from leaving composition or an id change is rethrown rather than shown
            // as an error.
            if (err is CancellationException) throw err
            error.value = err.workMessage()
        }
    }
    Column(Modifier.fillMaxSize().background(Starlings.colors.canvas)) {
        WorkTopBar(stringResource(R.string.work_task), stringResource(R.string.work_back), onBack = onBack)
        WorkSection {
            val message = error.value
            // Placeholders stay until failure; on success the page is replaced, so loaded content
            // never renders here.
            if (message != null) WorkErrorNotice(message) else WorkPlaceholderRows()
        }
    }
}
