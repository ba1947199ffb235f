/*
 * Hosts the Work area as a stack of WorkPage entries whose top entry is the page on screen, with
 * an empty stack meaning the overview alone. Routes from the workspace navigator replace the
 * stack, callbacks handed to each screen push or replace pages, and back pops the top one. A
 * WorkStore built per account reads a saved organization filter before it starts and is shared by
 * every page. Two effects watch the top page: one records subjects as recents, the other looks up
 * missing subject titles and swaps in the named page. Wide screens keep the overview visible with
 * the top page beside it.
 */
package work.starlings.android.workspace

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.rememberCoroutineScope
import work.starlings.android.OwnerAccount
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.ui.CoreDoor
import work.starlings.android.core.ui.CoreNavigation
import work.starlings.android.core.ui.CoreScreen
import work.starlings.android.keep.KeepAccess
import work.starlings.android.keep.ui.KeepLanding
import work.starlings.android.keep.ui.KeepScreen
import work.starlings.android.ui.HapticPulseEffect
import work.starlings.android.ui.isRegularWidth
import work.starlings.android.workspace.home.HomeRecents
import work.starlings.android.workspace.home.RecentRows
import work.starlings.android.workspace.work.BrowseScreen
import work.starlings.android.workspace.work.InboxDoors
import work.starlings.android.workspace.work.IssueDoor
import work.starlings.android.workspace.work.IssueScreen
import work.starlings.android.workspace.work.KeepDoors
import work.starlings.android.workspace.work.MyTasksScreen
import work.starlings.android.workspace.work.OrganizationFilter
import work.starlings.android.workspace.work.SubjectPane
import work.starlings.android.workspace.work.SubjectRef
import work.starlings.android.workspace.work.SubjectScreen
import work.starlings.android.workspace.work.TaskScreen
import work.starlings.android.workspace.work.TaskSource
import work.starlings.android.workspace.work.ContactScreen
import work.starlings.android.workspace.work.WorkOverview
import work.starlings.android.workspace.work.WorkPage
import work.starlings.android.workspace.work.WorkRoute
import work.starlings.android.workspace.work.WorkSplit
import work.starlings.android.workspace.work.WorkStore
import work.starlings.android.workspace.work.MineTaskDestination
import work.starlings.contracts.CrmSubjectKind

/** Saves the page stack as one encoded string per page; pages that fail to decode are dropped. */
private val WorkStackSaver: Saver<SnapshotStateList<WorkPage>, ArrayList<String>> = Saver(
    save = { stack -> ArrayList(stack.map { WorkPage.encode(it) }) },
    restore = {
        mutableStateListOf<WorkPage>().apply { addAll(it.mapNotNull { line -> WorkPage.decode(line) }) }
    },
)

/**
 * The stack, search text and trail are saved across recreation, while the pending routes, the
 * untitled marker and depth are only remembered and start over when the screen is recreated.
 */
@Composable
fun WorkScreen(account: OwnerAccount) {
    // Work launched by the store runs in this scope, so it is cancelled when WorkScreen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // A different account builds a new store, which also restarts the LaunchedEffect keyed on the
    // store below.
    val store = remember(account) { WorkStore(account, scope) }
    HapticPulseEffect(store.haptic)
    val stack = rememberSaveable(saver = WorkStackSaver) { mutableStateListOf<WorkPage>() }
    var search by rememberSaveable { mutableStateOf("") }
    var trail by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // Routes handed to the overview and the subject page, cleared once they have applied them.
    var initialOverview by remember { mutableStateOf<WorkRoute.Overview?>(null) }
    var initialSubject by remember { mutableStateOf<WorkRoute.Subject?>(null) }
    val context = LocalContext.current

    // Id of the top subject whose title was still empty when last seen.
    var untitled by remember { mutableStateOf<String?>(null) }

    // Runs once per store, so a new account gets the filter loaded again.
    LaunchedEffect(store) {
        // The filter is set before start so the store begins with the saved organization filter.
        // The stored string, or null when nothing is saved, is passed to decoded as is.
        store.organizationFilter = OrganizationFilter.decoded(
            context.getSharedPreferences("work", Context.MODE_PRIVATE)
                .getString("meet.workSidebar.filter.organizations", null),
        )
        store.start()
    }

    // The handler is disabled on an empty stack, so back then reaches handlers outside this
    // screen.
    BackHandler(enabled = stack.isNotEmpty()) { stack.removeAt(stack.lastIndex) }

    // Same pop as the system back handler, but it can be called on an empty stack without failing.
    val back: () -> Unit = { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
    // This is seeded once, from the stack as restored, updated by the recents effect below, and
    // reset to zero when a subject replaces the whole stack.
    var depth by remember { mutableIntStateOf(stack.size) }
    // A route from the workspace navigator replaces the whole stack.
    rememberWorkspaceRoute(MemberSurface.WORK) { path ->
        when (val route = WorkRoute.parse(path)) {
            is WorkRoute.Overview -> {
                // Clearing the stack brings up the overview. The route waits in initialOverview
                // until WorkOverview reports it synced.
                stack.clear()
                initialOverview = route
            }
            WorkRoute.Browse -> {
                stack.clear()
                stack.add(WorkPage.Browse)
            }
            WorkRoute.MyTasks -> {
                stack.clear()
                stack.add(WorkPage.MyTasks)
            }
            is WorkRoute.Task -> {
                stack.clear()
                stack.add(WorkPage.MineTask(route.id))
            }
            is WorkRoute.Subject -> {
                stack.clear()
                // Resetting depth makes the recents effect count this page as pushed. For example,
                // a one-page stack replaced by this subject has size 1 again, and without the
                // reset depth would also be 1, so the subject would not be recorded.
                depth = 0
                stack.add(WorkPage.Subject(store.subjectRef(route.kind, route.id)))
                // Without a pane or create form this stores null, dropping any earlier request.
                initialSubject = route.takeIf { it.pane != null || it.create != null }
            }
            is WorkRoute.Issue -> {
                stack.clear()
                stack.add(WorkPage.IssueRef(route.owner, route.repo, route.number))
            }
            is WorkRoute.Contact -> {
                stack.clear()
                stack.add(WorkPage.Contact(route.id))
            }
            is WorkRoute.CoreEntity -> {
                stack.clear()
                stack.add(WorkPage.Core(CoreDoor.Entity(route.id)))
            }
            null -> Unit // Not a Work path — nothing to restore.
        }
    }

    // Keep doors exist only when Keep is available.
    val keepAccess = remember { KeepAccess.of(context) }
    // When Keep is not available this is null, and the overview and Browse receive null doors.
    val keepDoors = if (keepAccess.isAvailable) KeepDoors(
        open = { stack.add(WorkPage.Keep()) },
        openProject = { id, name -> stack.add(WorkPage.Keep(id, name)) },
    ) else null
    // Plain push. Depth is left alone, so the recents effect sees the growth.
    val openSubject: (SubjectRef) -> Unit = { subject -> stack.add(WorkPage.Subject(subject)) }
    // Opening at a pane or a create form also hands that route to the subject page.
    val openSubjectAt = { subject: SubjectRef, pane: SubjectPane?, create: String? ->
        stack.add(WorkPage.Subject(subject))
        if (pane != null || create != null) {
            // The request is read back only by the SubjectScreen whose subject id matches, and it
            // stays until that screen calls onRequestTaken.
            initialSubject = WorkRoute.Subject(subject.kind, subject.id, pane?.id, create = create)
        }
    }
    val coreAccess = remember { CoreAccess.of(context) }
    val openCore: (CoreDoor) -> Unit = { door -> stack.add(WorkPage.Core(door)) }
    // Core screens push further Core pages through openCore. A subject opened from Core goes to
    // its TALK pane with the title Core passed and null as the last SubjectRef field.
    val coreNavigation = CoreNavigation(
        push = openCore,
        back = back,
        openWorkSubject = { kind, id, title ->
            openSubjectAt(SubjectRef(CrmSubjectKind.of(kind), id, title, null), SubjectPane.TALK, null)
        },
    )
    // Null when the stack is empty.
    val top = stack.lastOrNull()
    // Records a subject as recent when it was pushed, or when its title has just resolved.
    LaunchedEffect(stack.size, top) {
        // Pushed means the stack grew since the last run. With depth 2, a push to 3 counts, a pop
        // back to 2 does not, and an in-place replacement keeps the size and does not count
        // either.
        val pushed = stack.size > depth
        depth = stack.size
        // Only subject pages are recorded. depth is already updated for every other kind of page.
        val subject = (top as? WorkPage.Subject)?.subject ?: return@LaunchedEffect
        // A change that is not a push gets through only for the subject last seen untitled, so
        // going back to an earlier subject does not record it again.
        if (!pushed && untitled != subject.id) return@LaunchedEffect
        // Recording waits for a title. The lookup below replaces the page, which changes top and
        // reruns this effect.
        if (subject.title.isEmpty()) {
            untitled = subject.id
            return@LaunchedEffect
        }
        untitled = null
        // An empty string is used when there are no credentials. When RecentRows.subject returns
        // null, nothing is recorded.
        val email = account.session.credentials()?.email.orEmpty()
        RecentRows.subject(subject.kind.value, subject.id, subject.title)
            ?.let { HomeRecents.remember(context, email, it) }
    }
    // A subject without a title is looked up and its page replaced once the title is known.
    if (top is WorkPage.Subject && top.subject.title.isEmpty()) {
        // Keyed on the page, so each untitled page is looked up once. When resolveTitle returns
        // null, the page stays untitled.
        LaunchedEffect(top) {
            store.resolveTitle(top.subject)?.let { named ->
                val index = stack.indexOf(top)
                if (index >= 0) stack[index] = WorkPage.Subject(named)
            }
        }
    }

    // Read on every composition, so a change in width switches between the split and single-page
    // layouts without touching the stack.
    val wide = isRegularWidth()
    // The overview; in the split view it is given the top page to show beside it.
    val calmRoot: @Composable (WorkSplit?) -> Unit = { split ->
        WorkOverview(
            store = store,
            search = search,
            onSearch = { search = it; store.search(it) },
            trail = trail,
            onTrail = { trail = it },
            initialOverview = initialOverview,
            onOverviewSynced = { initialOverview = null },
            onMine = { stack.add(WorkPage.MineTask(it)) },
            onIssue = { stack.add(WorkPage.Issue(it, null)) },
            onSubject = { subject ->
                val ref = SubjectRef.of(subject)
                if (split == null) openSubject(ref)
                else {
                    // In the split view, picking the subject already at the bottom of the stack
                    // changes nothing. Any other subject replaces the stack, and depth is reset so
                    // it counts as pushed.
                    val lead = stack.firstOrNull() as? WorkPage.Subject
                    if (lead?.subject?.id != ref.id) {
                        stack.clear()
                        depth = 0
                        openSubject(ref)
                    }
                }
            },
            onSubjectAt = { subject, pane, create ->
                // In the split view the new subject replaces the whole stack.
                if (split != null) {
                    // Same reset as for routes: the stack is rebuilt around this subject and depth
                    // goes to zero.
                    stack.clear()
                    depth = 0
                }
                openSubjectAt(subject, pane, create)
            },
            onBrowse = { if (split != null) stack.clear(); stack.add(WorkPage.Browse) },
            onMyTasks = { if (split != null) stack.clear(); stack.add(WorkPage.MyTasks) },
            inbox = InboxDoors(
                openSubject = openSubject,
                openIssue = { owner, repo, number, _ -> stack.add(WorkPage.IssueRef(owner, repo, number)) },
                openTask = { task, subject -> stack.add(WorkPage.Task(task, subject)) },
            ),
            keepDoors = keepDoors,
            split = split,
        )
    }
    // Maps each page to its screen. Screens get back for their own back button and push pages
    // through the shared callbacks.
    val content: @Composable (WorkPage) -> Unit = { page ->
        when (page) {
            WorkPage.MyTasks -> MyTasksScreen(
                store = store,
                onBack = back,
                onOpenTask = { stack.add(WorkPage.MineTask(it)) },
                onOpenSubject = openSubject,
            )
            WorkPage.Browse -> {
                // Browse is told it is searching whenever the shared search text is not blank.
                val intact = search.isNotBlank()
                BrowseScreen(
                    store = store,
                    searching = intact,
                    onBack = back,
                    onOpenContact = { stack.add(WorkPage.Contact(it)) },
                    onOtherRecords = if (coreAccess.isAvailable()) {
                        { stack.add(WorkPage.Core(CoreDoor.Page)) }
                    } else null,
                    keep = keepDoors,
                    query = search,
                    onOpenSubjectAt = { subject, pane, create -> openSubjectAt(subject, pane, create) },
                    onOpenSubject = { openSubject(SubjectRef.of(it)) },
                )
            }
            is WorkPage.Contact -> {
                // Opening a subject from a contact pushes it on top of the contact page.
                ContactScreen(
                    store = store,
                    id = page.id,
                    onBack = back,
                    onOpenSubject = openSubject,
                )
            }
            is WorkPage.Core -> CoreScreen(page.door, coreNavigation)
            is WorkPage.Keep -> KeepScreen(
                access = keepAccess,
                landing = page.projectId?.let { KeepLanding.Project(it, page.projectName.orEmpty()) }
                    ?: KeepLanding.Vaults,
                onBack = back,
            )
            is WorkPage.MineTask -> MineTaskDestination(store, page.id, back, openSubject)
            is WorkPage.Subject -> SubjectScreen(
                store = store,
                subject = page.subject,
                onBack = back,
                onOpenIssue = { issue, projectId -> stack.add(WorkPage.Issue(issue, projectId)) },
                request = initialSubject?.takeIf { it.id == page.subject.id },
                onRequestTaken = { initialSubject = null },
                onOpenSubject = openSubject,
                onOpenContact = { stack.add(WorkPage.Contact(it)) },
                onOpenIssueRef = { owner, repo, number, projectId ->
                    stack.add(WorkPage.IssueRef(owner, repo, number, projectId))
                },
                // Replaces this page in place when the subject changes.
                onReplaceSubject = { next ->
                    val index = stack.indexOf(page)
                    if (index >= 0) stack[index] = WorkPage.Subject(next)
                },
                onOpenTask = { task, subject -> stack.add(WorkPage.Task(task, subject)) },
            )
            is WorkPage.Task -> {
                // The source is remembered per page, so recomposition reuses it, and a different
                // task page gets a new one.
                val source = remember(page) { TaskSource.Full(page.task, page.subject) }
                TaskScreen(store, source, back, openSubject)
            }
            is WorkPage.Issue -> IssueScreen(store, page.issue, page.projectId, back)
            is WorkPage.IssueRef -> IssueDoor(
                store = store,
                owner = page.owner,
                repo = page.repo,
                number = page.number,
                projectId = page.projectId,
                onBack = back,
            )
        }
    }

    // Wide, the overview shows the top page beside it; narrow, the top page takes the screen.
    if (wide) {
        // host is the id of the subject at the bottom of the stack, or null. The split also gets a
        // callback that clears the stack, the top page's content or null, and whether MyTasks is
        // the bottom page.
        val host = (stack.firstOrNull() as? WorkPage.Subject)?.subject?.id
        calmRoot(
            WorkSplit(
                host,
                { stack.clear() },
                if (top != null) {
                    { content(top) }
                } else null,
                stack.firstOrNull() == WorkPage.MyTasks,
            ),
        )
    } else if (top == null) {
        // Narrow with nothing stacked shows the overview without a split.
        calmRoot(null)
    } else {
        // Narrow shows only the top page. Pages below it come back one at a time through back.
        content(top)
    }
}
