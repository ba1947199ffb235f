/*
 * Renders the overview pane of one work subject as a lazy column: a header card, then foldable
 * section cards chosen by the subject's kind. SubjectOverviewPane turns each context block from
 * ContextBlock.blocks and each group from OverviewGroup.groups into an OverviewSection, which
 * carries its rows as composable lambdas along with loading, error, retry, show-all and add
 * actions; OverviewSectionCard draws each one. Loading starts through state.loadAll whenever the
 * subject id changes, and row actions launch suspend calls on SubjectOverviewState,
 * SubjectTasksState or WorkStore in the pane's coroutine scope. Dialogs and sheets are driven by
 * local nullable or boolean state: a row sets it, and the dialog's callbacks clear it. The helpers
 * at the end format event times, list related subjects and read or write the editor sheets'
 * MutableState holders.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import work.starlings.android.AppEnvironment
import work.starlings.android.R
import work.starlings.android.StarlingsClock
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreLinks
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkMark
import work.starlings.android.ui.WorkMeta
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkRow
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.android.workspace.FavoriteTargets
import work.starlings.android.workspace.LocalFavorites
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.favoriteRowAction
import work.starlings.android.workspace.home.HomeLinks
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.android.workspace.team.PeerRow
import work.starlings.android.workspace.team.isAgent
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectDetailWireRelationshipsItem
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.CrmTeamMemberKind
import work.starlings.contracts.FormSubmission
import work.starlings.contracts.GoalStatus
import work.starlings.contracts.KindNames
import work.starlings.contracts.PeerStatusValue
import work.starlings.contracts.PeerWire
import work.starlings.contracts.Pipeline

/**
 * Builds the whole section list again each time this body runs, from the current values of state,
 * tasks, issues, history and the team store, so any change in them is reflected on the next
 * recomposition. The pane owns only view-local state: which cards are open and which dialog is
 * showing. Loaded data and write errors live in SubjectOverviewState and the other state holders
 * passed in. The callbacks hand navigation back to the caller: onOpenPane and onNew take a
 * SubjectPane, and onOpenSubject takes the ref of a subject to open.
 */
@Composable
internal fun SubjectOverviewPane(
    store: WorkStore,
    state: SubjectOverviewState,
    tasks: SubjectTasksState,
    issues: SubjectIssuesState?,
    history: SubjectHistoryState,
    inboundAddress: String?,
    onOpenPane: (SubjectPane) -> Unit,
    onNew: (SubjectPane) -> Unit,
    onOpenTask: (CrmTaskWire) -> Unit,
    onOpenSubject: (SubjectRef) -> Unit,
    onOpenContact: (contactId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val res = context.resources
    // This scope belongs to the composition, so loads and writes launched from row callbacks are
    // cancelled when the pane leaves the composition.
    val scope = rememberCoroutineScope()
    // The favorites come from a composition local and are needed only by onMerged, which moves
    // them from a merged subject to its survivor.
    val favorites = LocalFavorites.current
    // The navigator can be null. In that case onOpenPeer does nothing, because open is called
    // through a safe call.
    val navigate = LocalWorkspaceNavigator.current
    // Opens a peer's conversation on the team surface.
    val onOpenPeer: (String, Boolean) -> Unit = remember(navigate) {
        { email, agent ->
            navigate?.open(
                MemberSurface.TEAM,
                HomeLinks.peer(email, agent),
            )
        }
    }

    // subject is always present and supplies the kind, id and title. detail stays null until the
    // detail load returns, so every read of it below needs a fallback.
    val subject = state.subject
    val detail = state.detail
    // Open group cards, reset when the subject changes.
    val expandedKeys = rememberSaveable(subject.id) {
        // Holds the keys of the open section cards. A key that is missing means the card is
        // folded, so every card starts folded, and starts folded again when subject.id changes.
        mutableStateOf(emptyList<String>())
    }
    // Remembered without keys, so CoreAccess is read once for the lifetime of this composition.
    val access = remember { CoreAccess.of(context) }
    // Offer rows open the offer screen here only while the core links don't hold offers.
    val opensOffers = !CoreLinks.holds(
        "offers",
        access.coreGroups,
    )
    // Each of these holds the overlay to show: null or false means none. A row sets the value, and
    // the overlay's dismiss or confirm callback sets it back.
    var openOffer by remember { mutableStateOf<String?>(null) }
    var openLicense by remember { mutableStateOf<CrmLicense?>(null) }
    var settleGoal by remember { mutableStateOf<CrmGoal?>(null) }
    var goalEdit by remember { mutableStateOf(false) }
    var decisionEdit by remember { mutableStateOf(false) }
    // The task waiting for delete confirmation: its id and title.
    var pendingDelete by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Set by a task row's hand-off menu entry through OverviewTaskRow's onHandOff, and cleared by
    // HandOffHost's dismiss callback.
    var handOff by remember { mutableStateOf<HandOffRequest?>(null) }

    // After a merge, favorites move from the merged subject to the survivor, and the survivor opens.
    val onMerged: suspend (String, CrmSubjectDetailWire) -> Unit =
        remember(subject, context, store, favorites, onOpenSubject) {
            { mergedId, survivor ->
                val survivorRef = SubjectRef(subject.kind, survivor.id, survivor.title)
                // The survivor ref keeps the current subject's kind and takes its id and title
                // from the survivor detail. adoptSurvivor is awaited inside this suspend lambda,
                // so favorites have moved before onOpenSubject opens the survivor.
                adoptSurvivor(
                    context,
                    store.selfEmail ?: "",
                    favorites,
                    mergedId,
                    survivorRef,
                )
                onOpenSubject(survivorRef)
            }
        }

    // Keyed on the subject id, so opening another subject cancels the running loadAll and starts a
    // fresh one. onMerged is passed in so that the load can report a merge back to the pane.
    LaunchedEffect(subject.id) {
        state.loadAll(onMerged)
    }

    // Both values are read again on every recomposition. today drives goal lateness and goal
    // sorting; now, in epoch milliseconds, drives the overdue mark on task rows.
    val today = LocalDate.now()
    val now = System.currentTimeMillis()
    val teamStore = LocalTeamStore.current
    // Empty when there is no team store or no roster yet. It is handed to the task rows for their
    // hand-off menu and to HandOffHost.
    val agents = teamStore?.roster?.agents.orEmpty()

    // These overlays are emitted before the list and appear only while their state is set. Each
    // one's first callback clears that state again.
    openLicense?.let { license ->
        LicenseScreen(license) { openLicense = null }
    }
    // The last callback reloads the commercial data, which feeds both the offers and the licenses
    // groups below.
    openOffer?.let { offerId ->
        OfferScreen(store, offerId, { openOffer = null }) { scope.launch { state.loadCommercial() } }
    }
    // writeError is shared: HandOffHost's second callback writes its message here, the header card
    // shows it, and HapticWhenSet reacts to it with Haptic.ERROR.
    HandOffHost(store, handOff, agents, { handOff = null }) { _, message -> state.writeError = message }

    HapticWhenSet(Haptic.ERROR, state.writeError)

    val roster = teamStore?.roster
    // The detail's count wins; the loaded tasks stand in until it arrives.
    val openTasks = detail?.openTasks?.toInt() ?: tasks.open.size
    // True when the detail says the subject has a repository, or when the issues state already
    // reports a link. Either one enables the repository groups and the new-issue button.
    val hasRepo = detail?.hasRepo == true || issues?.linked == true

    // Maps this pane's parameter names onto OverviewSection. A showAll pane is wrapped into a
    // click that calls onOpenPane, and a null pane yields no show-all link. A count of 0 hides the
    // number in the card header.
    fun group(
        key: String,
        title: String,
        count: Int,
        rows: List<@Composable () -> Unit>,
        loading: Boolean = false,
        error: String? = null,
        onRetry: (() -> Unit)? = null,
        showAll: SubjectPane? = null,
        onCreate: (() -> Unit)? = null,
        createTitle: String? = null,
    ): OverviewSection = OverviewSection(
        key = key,
        title = title,
        count = count,
        rows = rows,
        loading = loading,
        error = error,
        retry = onRetry,
        showAll = showAll?.let { pane -> { onOpenPane(pane) } },
        onAdd = onCreate,
        addLabel = createTitle,
    )

    // The context blocks of the subject's kind come first, then the overview groups it needs.
    val sections = buildList {
        // The blocks come in the order ContextBlock.blocks gives for the kind. A block whose data
        // is missing adds no section at all, rather than an empty card.
        for (block in ContextBlock.blocks(subject.kind)) {
            when (block) {
                // Without both a roster and a team store there is no team section, not even a
                // loading placeholder.
                ContextBlock.TEAM -> if (roster != null && teamStore != null) {
                    // Responsible.of weighs the detail's responsible email against the task
                    // assignees and their statuses. The result can be null, in which case no
                    // person is marked and the roster order stays as it is.
                    val responsible = Responsible.of(
                        subject.kind.value,
                        detail?.responsibleEmail,
                        tasks.tasks.map { Responsible.Task(it.assigneeEmail, it.status) },
                    )
                    // Everyone is the current user, when known, followed by the roster's people.
                    // With [me, a, b] and b responsible, people becomes [b, me, a].
                    val everyone = listOfNotNull(roster.me) + roster.people
                    // The responsible person leads the list.
                    val people = everyone.filter { it.email.lowercase() == responsible?.email } +
                        everyone.filter { it.email.lowercase() != responsible?.email }
                    // Counts everyone who is not OFFLINE, the current user included. For example,
                    // 4 people with 1 offline gives 3 around.
                    val around = people.count { it.status != PeerStatusValue.OFFLINE }
                    // A peer row is marked unread when its email, unchanged, is in this set.
                    val unread = teamStore.threads.unreadPeerEmails
                    // With nobody to show there are no rows at all, so no summary note either. The
                    // loading flag below then lets the card show placeholders while the team store
                    // loads.
                    val rows: List<@Composable () -> Unit> = if (people.isEmpty()) {
                        emptyList()
                    } else {
                        // The first row is a one-line summary joined with middle dots, such as "5
                        // people · 3 around · all members", and the peer rows follow it.
                        listOf<@Composable () -> Unit>({
                            WorkNote(
                                listOf(
                                    pluralStringResource(R.plurals.work_n_people, people.size, people.size),
                                    stringResource(R.string.work_n_around, around),
                                    stringResource(R.string.work_all_members, AppEnvironment.WORKSPACE_NAME),
                                ).joinToString(" \u00b7 "),
                            )
                        }) + people.map { peer ->
                            @Composable {
                                // Only the responsible person gets a role label. chosen selects
                                // the plain responsible string over the suggested one.
                                val role = if (peer.email.lowercase() == responsible?.email) {
                                    stringResource(
                                        if (responsible.chosen) R.string.work_responsible
                                        else R.string.work_responsible_suggested,
                                    )
                                } else {
                                    null
                                }
                                // The make-responsible entry appears only where
                                // Responsible.offersChoice allows it; otherwise the long-press
                                // menu gets an empty action list.
                                val actions = if (Responsible.offersChoice(subject.kind.value, peer.email, responsible)) {
                                    listOf(
                                        WorkRowAction(
                                            stringResource(R.string.work_make_responsible),
                                            onClick = { scope.launch { state.makeResponsible(peer.email) } },
                                        ),
                                    )
                                } else {
                                    emptyList()
                                }
                                // WorkRowMenu supplies the long-press handler that opens the menu.
                                // A plain tap opens the peer's conversation, but tapping the
                                // current user's own row does nothing.
                                WorkRowMenu(actions) { onLongClick ->
                                    Box(
                                        Modifier
                                            .fillMaxWidth()
                                            .combinedClickable(
                                                role = Role.Button,
                                                onLongClick = onLongClick,
                                                onClick = {
                                                    if (!peer.isSelf) onOpenPeer(peer.email, peer.isAgent)
                                                },
                                            ),
                                    ) {
                                        PeerRow(peer, peer.email in unread, label = role)
                                    }
                                }
                            }
                        }
                    }
                    // The count is the number of people shown. The card shows as loading only
                    // while the team store is loading and nobody is listed yet, and retry
                    // refreshes the team store.
                    add(
                        group(
                            "team", res.getString(R.string.work_ctx_team), people.size, rows,
                            loading = teamStore.isLoading && people.isEmpty(),
                            error = teamStore.errorMessage,
                            onRetry = { scope.launch { teamStore.refresh() } },
                        ),
                    )
                }
                ContextBlock.AGENTS -> {
                    // The agent email is trimmed, and it is then matched against the roster's
                    // agents regardless of letter case.
                    val agentEmail = detail?.agentEmail?.trim()
                    val agent = if (agentEmail != null) {
                        roster?.agents?.firstOrNull { it.email.equals(agentEmail, ignoreCase = true) }
                    } else {
                        null
                    }
                    // There are three cases. A matched agent gives a row that opens its
                    // conversation. An email with no match gives a note saying the agent is
                    // loading or is not in the roster, depending on the team store. No email, or
                    // one that is blank once trimmed, gives the no-agent note.
                    val row: @Composable () -> Unit = if (agent != null) {
                        {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(role = Role.Button) { onOpenPeer(agent.email, true) },
                            ) {
                                PeerRow(agent, teamStore?.threads?.unreadPeerEmails.orEmpty().contains(agent.email))
                            }
                        }
                    } else if (!agentEmail.isNullOrEmpty()) {
                        {
                            WorkNote(
                                stringResource(
                                    if (teamStore?.isLoading == true) R.string.work_loading_agent
                                    else R.string.work_agent_not_in_roster,
                                ),
                            )
                        }
                    } else {
                        { WorkNote(stringResource(R.string.work_no_agent)) }
                    }
                    // The count is 1 only when an agent was matched, so the card header shows a
                    // number only in that case.
                    add(
                        group(
                            "agents", res.getString(R.string.work_ctx_agents), if (agent == null) 0 else 1,
                            listOf(row),
                        ),
                    )
                }
                ContextBlock.WORK -> {
                    val title = res.getString(R.string.work_ctx_work)
                    // The overdue count falls back to 0 until the detail arrives, while openTasks
                    // already has its own fallback to the loaded tasks.
                    val lines = OverviewText.work(
                        res,
                        subject.kind,
                        openTasks,
                        detail?.overdueTasks?.toInt() ?: 0,
                        hasRepo,
                    )
                    // Section keys are also LazyColumn item keys and expandedKeys entries, so each
                    // must differ from every other section key; hence "context-work" next to the
                    // "tasks" group.
                    add(group("context-work", title, 0, lines.map { line -> @Composable { WorkNote(line) } }))
                }
                // For an organization the detail's relationship kinds are mapped to labels, and
                // any kind not handled here maps to null for OverviewText.relationships. A null
                // line adds no section. Other kinds show the organization's name instead, and only
                // when it is non-empty.
                ContextBlock.RELATIONSHIP -> if (subject.kind == CrmSubjectKind.ORGANIZATION) {
                    val line = OverviewText.relationships(detail?.relationships) { relationship ->
                        when (relationship) {
                            CrmSubjectDetailWireRelationshipsItem.CLIENT -> res.getString(R.string.work_relationship_client)
                            CrmSubjectDetailWireRelationshipsItem.PARTNER -> res.getString(R.string.work_relationship_partner)
                            CrmSubjectDetailWireRelationshipsItem.PROSPECT -> res.getString(R.string.work_relationship_prospect)
                            else -> null
                        }
                    }
                    if (line != null) {
                        add(
                            group(
                                "relationship", res.getString(R.string.work_relationship), 0,
                                listOf(@Composable { WorkNote(line) }),
                            ),
                        )
                    }
                } else {
                    val organizationName = detail?.organizationName?.takeIf { it.isNotEmpty() }
                    if (organizationName != null) {
                        add(
                            group(
                                "relationship", res.getString(R.string.work_relationship), 0,
                                listOf(@Composable { WorkNote(organizationName) }),
                            ),
                        )
                    }
                }
                // The section exists once a detail is present, has failed or is loading. Its lines
                // stay empty until the detail arrives, and retry reloads the detail with the same
                // merge handler.
                ContextBlock.ABOUT -> if (detail != null || state.detailError != null || state.loadingDetail) {
                    val lines = detail?.let { OverviewText.about(res, subject.kind, it, store.pipelines) }.orEmpty()
                    val title = res.getString(R.string.work_about)
                    add(
                        group(
                            "about", title, 0, lines.map { line -> @Composable { WorkNote(line) } },
                            loading = state.loadingDetail,
                            error = state.detailError,
                            onRetry = { scope.launch { state.loadDetail(onMerged) } },
                        ),
                    )
                }
                // Shown only when the caller passes an inbound address. It sits in a
                // SelectionContainer so the address can be selected and copied.
                ContextBlock.EMAIL -> if (inboundAddress != null) {
                    add(
                        group(
                            "email", res.getString(R.string.work_email), 0,
                            listOf(@Composable { SelectionContainer { WorkNote(inboundAddress) } }),
                        ),
                    )
                }
                // This block is always added. eventWhen gets no fallback date, so without a detail
                // event date it shows the no-date-yet text.
                ContextBlock.WHEN -> {
                    val title = res.getString(R.string.work_when)
                    val lines = eventWhen(res, detail, null)
                    add(
                        group(
                            "when", title, 0,
                            lines.map { line -> @Composable { SelectionContainer { WorkNote(line) } } },
                        ),
                    )
                }
                ContextBlock.WHERE -> {
                    // Each value is trimmed and empty ones are dropped. For example, a place of "
                    // " and a location of "Hall" leave ["Hall"]. If nothing remains, takeIf yields
                    // null and no section is added.
                    val places = listOfNotNull(detail?.place, detail?.location)
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .takeIf { it.isNotEmpty() }
                    if (places != null) {
                        add(
                            group(
                                "where", res.getString(R.string.work_where), 0,
                                places.map { place -> @Composable { SelectionContainer { WorkNote(place) } } },
                            ),
                        )
                    }
                }
                ContextBlock.LINKS -> {
                    // The site URL comes first, when non-empty. The partner line follows and is
                    // joined with a middle dot: a partner P with a partnerUrl U reads "P · U", and
                    // with a null URL just "P".
                    val links = buildList<String> {
                        if (detail != null) {
                            detail.url?.takeIf { it.isNotEmpty() }?.let { add(it) }
                        }
                        if (detail != null) {
                            detail.partner?.takeIf { it.isNotEmpty() }?.let { partner ->
                                add(listOfNotNull(partner, detail.partnerUrl).joinToString(" \u00b7 "))
                            }
                        }
                    }.takeIf { it.isNotEmpty() }
                    if (links != null) {
                        add(
                            group(
                                "links", res.getString(R.string.work_links), 0,
                                links.map { link -> @Composable { SelectionContainer { WorkNote(link) } } },
                            ),
                        )
                    }
                }
                ContextBlock.WEBSITE -> {
                    // A null value adds no section. Otherwise true and false choose between the
                    // listed and not-listed notes.
                    val published = detail?.published
                    if (published != null) {
                        add(
                            group(
                                "website", res.getString(R.string.work_website), 0,
                                listOf(@Composable {
                                    WorkNote(
                                        stringResource(
                                            if (published) R.string.work_listed else R.string.work_not_listed,
                                        ),
                                    )
                                }),
                            ),
                        )
                    }
                }
                // Adds nothing here: the goals section comes from the OverviewGroup.GOALS branch
                // below whenever that group is listed.
                ContextBlock.GOALS -> Unit
            }
        }

        // Repository groups need a repository or issues already known for the subject.
        val needs = buildSet {
            // DOCS is added unconditionally, while REPO needs a known repository or at least one
            // loaded issue. The module needs are derived from the store's work modules, and null
            // is passed when there is no subject state.
            if (hasRepo || issues?.issues?.isNotEmpty() == true) add(OverviewGroup.Need.REPO)
            add(OverviewGroup.Need.DOCS)
            addAll(OverviewGroup.moduleNeeds(store.subjectState?.workModules?.map { it.value }))
        }
        // The groups come in the order OverviewGroup.groups gives for the kind and the needs. They
        // are appended after the context blocks, so they always appear below them.
        for (g in OverviewGroup.groups(subject.kind, needs)) {
            when (g) {
                OverviewGroup.GOALS -> {
                    val title = res.getString(R.string.work_goals)
                    val all = state.goals
                    // The count covers all goals, but only the first five after Goals.sorted are
                    // shown as rows. This group has no show-all link, because it passes no showAll
                    // pane.
                    val shown = Goals.sorted(all, today).take(5)
                    add(
                        group(
                            "goals", title, all.size,
                            shown.map { goal ->
                                @Composable {
                                    // A tap stores this goal in settleGoal, which opens
                                    // GoalSettleDialog after the list.
                                    GoalRow(goal, today, res, onSettle = { settleGoal = goal })
                                }
                            },
                            loading = state.loadingGoals,
                            error = state.goalsError,
                            onRetry = { scope.launch { state.loadGoals() } },
                            onCreate = {
                                scope.launch { store.loadTeam() }
                                goalEdit = true
                            },
                            createTitle = res.getString(R.string.work_new_goal_label),
                        ),
                    )
                }
                // Only leads get this section, and only once a submission or a submission error
                // exists. The card takes its title from the submission, falling back to the
                // answers label.
                OverviewGroup.SUBMISSION -> if (
                    subject.kind == CrmSubjectKind.LEAD &&
                    (state.submission != null || state.submissionError != null)
                ) {
                    val title = state.submission?.title ?: res.getString(R.string.work_answers)
                    val rows: List<@Composable () -> Unit> = state.submission?.let { submission ->
                        listOf(@Composable { SubmissionAnswers(submission) })
                    } ?: emptyList()
                    add(
                        group(
                            "submission", title, 0, rows,
                            error = state.submissionError,
                            onRetry = { scope.launch { state.loadSubmission() } },
                        ),
                    )
                }
                OverviewGroup.TASKS -> {
                    val title = res.getString(R.string.work_tasks)
                    // At most five rows are shown, while the count covers every loaded task.
                    // OverviewSectionCard adds the show-all link once that count is above five.
                    val rows = tasks.tasks.take(5).map { task ->
                        @Composable {
                            // The row receives the tasks state for its menu's reload, and it
                            // reports delete through onDelete, so the pane's dialog asks for
                            // confirmation before anything is removed.
                            OverviewTaskRow(
                                task = task,
                                now = now,
                                res = res,
                                store = store,
                                subject = subject,
                                agents = agents,
                                tasks = tasks,
                                onOpen = { onOpenTask(task) },
                                onToggleDone = { scope.launch { tasks.toggleDone(task) } },
                                onHandOff = { request -> handOff = request },
                                onDelete = { pendingDelete = task.id to task.title },
                            )
                        }
                    }
                    add(
                        group(
                            "tasks", title, tasks.tasks.size, rows,
                            loading = tasks.isLoading,
                            error = tasks.refreshError,
                            onRetry = { scope.launch { tasks.refresh() } },
                            showAll = g.showAll,
                            onCreate = { onNew(SubjectPane.TASKS) },
                            createTitle = res.getString(R.string.work_new_task),
                        ),
                    )
                }
                OverviewGroup.ISSUES -> {
                    // A null issues state counts as no issues. The rows open the issues pane
                    // rather than a single issue.
                    val loaded = issues?.issues ?: emptyList()
                    val title = res.getString(R.string.work_issues)
                    val rows = loaded.take(5).map { issue ->
                        @Composable {
                            IssueRow(issue, res, store, subject, issues, onOpen = { onOpenPane(SubjectPane.ISSUES) })
                        }
                    }
                    // The add button is offered only when hasRepo is true; otherwise onCreate is
                    // null and the header shows no button.
                    add(
                        group(
                            "issues", title, loaded.size, rows,
                            showAll = g.showAll,
                            onCreate = if (hasRepo) {
                                { onNew(SubjectPane.ISSUES) }
                            } else {
                                null
                            },
                            createTitle = res.getString(R.string.work_new_issue),
                        ),
                    )
                }
                OverviewGroup.CONTACTS -> {
                    val isOrganization = subject.kind == CrmSubjectKind.ORGANIZATION
                    // The card counts as loading while a load runs, and also before the first
                    // result as long as neither the contacts nor the detail has failed. For
                    // example, at first open with nothing read and no errors, it shows
                    // placeholders.
                    val loading = state.loadingContacts ||
                        (!state.contactsRead && state.contactsError == null && state.detailError == null)
                    // There are three cases: contacts give one row each; nothing read yet gives no
                    // rows, so the loading placeholder shows; read but empty gives the no-contacts
                    // note.
                    val rows: List<@Composable () -> Unit> = if (state.contacts.isNotEmpty()) {
                        state.contacts.map { contact ->
                            @Composable {
                                WorkRow(
                                    ContactLines.name(contact) ?: res.getString(R.string.work_unnamed),
                                    onClick = { onOpenContact(contact.id) },
                                    icon = {
                                        Icon(
                                            Icons.Outlined.Person,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = Starlings.colors.secondary,
                                        )
                                    },
                                ) {
                                    // Organizations show the contact's role, other subjects its context.
                                    val line = if (isOrganization) {
                                        // A missing title becomes an empty string, which the check
                                        // below then hides.
                                        contact.title?.trim() ?: ""
                                    } else {
                                        ContactLines.context(contact)
                                    }
                                    if (line.isNotEmpty()) WorkMeta(line)
                                }
                            }
                        }
                    } else if (!state.contactsRead) {
                        emptyList()
                    } else {
                        listOf(@Composable { WorkNote(stringResource(R.string.work_no_contacts)) })
                    }
                    add(
                        group(
                            "contacts", res.getString(R.string.work_contacts), state.contacts.size, rows,
                            loading = loading,
                            error = state.contactsError,
                            onRetry = { scope.launch { state.loadContacts() } },
                        ),
                    )
                }
                // The section shows before the commercial data is first read, so its placeholder
                // can appear. After that it stays only if offers is non-null: a finished read with
                // null offers removes the card, while an empty list shows the no-offers note.
                OverviewGroup.OFFERS -> if (!state.commercialRead || state.offers != null) {
                    val offers = state.offers.orEmpty()
                    val rows: List<@Composable () -> Unit> = if (offers.isNotEmpty()) {
                        offers.map { offer ->
                            @Composable {
                                WorkRow(
                                    OverviewText.offerTitle(res, offer),
                                    onClick = if (opensOffers) {
                                        { openOffer = offer.id }
                                    } else {
                                        null
                                    },
                                    icon = {
                                        Icon(
                                            Icons.Outlined.LocalOffer,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = Starlings.colors.secondary,
                                        )
                                    },
                                ) {
                                    // The meta line is emitted only when OverviewText.offer
                                    // returns something non-empty.
                                    OverviewText.offer(res, offer).takeIf { it.isNotEmpty() }?.let { WorkMeta(it) }
                                }
                            }
                        }
                    } else if (!state.commercialRead) {
                        emptyList()
                    } else {
                        listOf(@Composable { WorkNote(stringResource(R.string.work_no_offers)) })
                    }
                    add(
                        group(
                            "offers", res.getString(R.string.work_offers), offers.size, rows,
                            loading = state.loadingCommercial ||
                                (!state.commercialRead && state.commercialError == null),
                            error = state.commercialError,
                            onRetry = { scope.launch { state.loadCommercial() } },
                        ),
                    )
                }
                // Same visibility rule as offers: shown before the first commercial read, and
                // afterwards only when licenses is non-null. Both groups share the commercial
                // loading flag, error and retry.
                OverviewGroup.LICENSES -> if (!state.commercialRead || state.licenses != null) {
                    val licenses = state.licenses.orEmpty()
                    val rows: List<@Composable () -> Unit> = if (licenses.isNotEmpty()) {
                        licenses.map { license ->
                            @Composable {
                                WorkRow(
                                    OverviewText.licenseTitle(res, license),
                                    onClick = { openLicense = license },
                                    icon = {
                                        Icon(
                                            Icons.Outlined.Key,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = Starlings.colors.secondary,
                                        )
                                    },
                                ) {
                                    val line = OverviewText.license(res, license)
                                    if (line.isNotEmpty()) {
                                        // A license that renews soon stands out.
                                        if (OverviewText.renewsSoon(license, today)) {
                                            // The same text as WorkMeta, but in the primary colour
                                            // and bold caption style, cut to one line with an
                                            // ellipsis.
                                            Text(
                                                line,
                                                color = Starlings.colors.primary,
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 1,
                                                style = StarlingsType.caption.copy(fontWeight = FontWeight.Bold),
                                            )
                                        } else {
                                            WorkMeta(line)
                                        }
                                    }
                                }
                            }
                        }
                    } else if (!state.commercialRead) {
                        emptyList()
                    } else {
                        listOf(@Composable { WorkNote(stringResource(R.string.work_no_licenses)) })
                    }
                    add(
                        group(
                            "licenses", res.getString(R.string.work_licenses), licenses.size, rows,
                            loading = state.loadingCommercial ||
                                (!state.commercialRead && state.commercialError == null),
                            error = state.commercialError,
                            onRetry = { scope.launch { state.loadCommercial() } },
                        ),
                    )
                }
                OverviewGroup.DECISIONS -> {
                    val title = res.getString(R.string.work_decisions)
                    val all = state.decisions
                    // Five rows at most; the show-all link appears when there are more than five
                    // decisions.
                    val rows = all.take(5).map { decision ->
                        @Composable {
                            WorkRow(
                                decision.body,
                                icon = {
                                    Icon(
                                        Icons.Outlined.Gavel,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = Starlings.colors.secondary,
                                    )
                                },
                            ) {
                                // The goals are passed in so that OverviewText.decision can
                                // describe each decision together with the pane's loaded goals.
                                WorkMeta(OverviewText.decision(res, decision, state.goals))
                            }
                        }
                    }
                    add(
                        group(
                            "decisions", title, all.size, rows,
                            loading = state.loadingDecisions,
                            error = state.decisionsError,
                            onRetry = { scope.launch { state.loadDecisions() } },
                            showAll = g.showAll,
                            onCreate = { decisionEdit = true },
                            createTitle = res.getString(R.string.work_record_decision_label),
                        ),
                    )
                }
                OverviewGroup.DOCUMENTS -> {
                    val title = res.getString(R.string.work_documents)
                    val all = state.documents
                    // Documents show five rows at most. A tap opens the documents pane, not the
                    // single document.
                    val rows = all.take(5).map { document ->
                        @Composable {
                            WorkRow(
                                document.title,
                                onClick = { onOpenPane(SubjectPane.DOCUMENTS) },
                                icon = {
                                    Icon(
                                        if (document.kind == "pdf") Icons.Outlined.PictureAsPdf
                                        else Icons.Outlined.Description,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = Starlings.colors.secondary,
                                    )
                                },
                            ) {
                                WorkMeta(document.path)
                            }
                        }
                    }
                    add(
                        group(
                            "documents", title, all.size, rows,
                            loading = state.loadingDocuments,
                            error = state.documentsError,
                            onRetry = { scope.launch { state.loadDocuments() } },
                            showAll = g.showAll,
                        ),
                    )
                }
                OverviewGroup.HISTORY -> {
                    val title = res.getString(R.string.work_history)
                    // Taken from the history state passed in, not from SubjectOverviewState. A tap
                    // on any row opens the interactions pane.
                    val rows = history.interactions.take(5).map { interaction ->
                        @Composable {
                            WorkRow(
                                OverviewText.interactionTitle(res, interaction),
                                onClick = { onOpenPane(SubjectPane.INTERACTIONS) },
                                icon = {
                                    Icon(
                                        interactionIcon(interaction.type),
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = Starlings.colors.secondary,
                                    )
                                },
                            ) {
                                WorkMeta(OverviewText.interaction(res, store.kindNames, interaction))
                            }
                        }
                    }
                    add(group("history", title, history.interactions.size, rows, showAll = g.showAll))
                }
                OverviewGroup.RELATED -> {
                    // The list is empty until the detail carries related subjects, which also
                    // decides whether the lead and project cases below add a card.
                    val related = relatedSubjects(res, detail, store.pipelines, store.kindNames)
                    val rows = related.take(5).map { (ref, meta) ->
                        @Composable {
                            WorkRow(
                                ref.title,
                                onClick = { onOpenSubject(ref) },
                                icon = {
                                    Icon(
                                        Icons.Outlined.Link,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = Starlings.colors.secondary,
                                    )
                                },
                            ) {
                                WorkMeta(meta)
                            }
                        }
                    }
                    // A partner always gets the related card, which shows as loading while the
                    // detail is missing and no error is known. A lead or project gets it only when
                    // something is related, with no loading or error state.
                    if (subject.isPartner) {
                        add(
                            group(
                                "related", res.getString(R.string.work_related_subjects), related.size, rows,
                                loading = detail == null && state.detailError == null,
                                error = state.detailError,
                                onRetry = { scope.launch { state.loadDetail(onMerged) } },
                            ),
                        )
                    } else if ((subject.kind == CrmSubjectKind.LEAD || subject.isProject) && related.isNotEmpty()) {
                        add(
                            group(
                                "related",
                                // A lead lists its projects; a project lists what it was won from.
                                if (subject.kind == CrmSubjectKind.LEAD) {
                                    store.kindNames.project.plural
                                } else {
                                    res.getString(R.string.work_won_from)
                                },
                                related.size,
                                rows,
                            ),
                        )
                    }
                }
            }
        }
    }.filterNotNull()

    // The header is item "header", and each section uses its own key, so scroll position and the
    // open state stay attached to the right card as sections appear or disappear.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item(key = "header") {
            SubjectOverviewHeader(state, res, subject, detail, openTasks, store)
        }
        sections.forEach { section ->
            item(key = section.key) {
                // Recomputed from the saved key list each time, so the open state survives
                // sections being added or removed around this one.
                val expanded = section.key in expandedKeys.value
                OverviewSectionCard(
                    section = section,
                    expanded = expanded,
                    onToggle = {
                        expandedKeys.value = if (expanded) {
                            expandedKeys.value - section.key
                        } else {
                            expandedKeys.value + section.key
                        }
                    },
                )
            }
        }
    }

    pendingDelete?.let { (taskId, title) ->
        TaskDeleteDialog(title, { pendingDelete = null }) {
            // Cleared before the delete is handed off, so the dialog closes as soon as the user
            // confirms.
            pendingDelete = null
            // store.act is called without the pane's scope, and the tasks state is passed along to
            // deleteTask together with the task id.
            store.act { deleteTask(store, taskId, tasks) }
        }
    }
    settleGoal?.let { goal ->
        GoalSettleDialog(goal, { settleGoal = null }) { status ->
            settleGoal = null
            // The dialog closes first, then the chosen status (met, dropped or open) is written
            // through setGoal.
            scope.launch { state.setGoal(goal, status) }
        }
    }
    // Goals are owned by people, so agents are left out of the owner choices.
    if (goalEdit) {
        // Each member becomes an id and name pair for the owner picker. A new goal starts with
        // empty text, no date and no owner, and the empty text selects the new-goal title in the
        // sheet.
        val members = store.team.filter { it.kind != CrmTeamMemberKind.AGENT }.map { it.id to it.name }
        GoalEditorSheet(members, "", null, null, { goalEdit = false }) { title, date, owner ->
            goalEdit = false
            // The editor closes before createGoal runs, so a failure is not reported inside the
            // sheet.
            scope.launch { state.createGoal(title, date, owner) }
        }
    }
    // Decisions can only be recorded against live goals.
    if (decisionEdit) {
        // Live goals are sorted against today and turned into id and title pairs. The picked id
        // reaches createDecision as its second argument, or null when none is picked.
        val contexts = Goals.sorted(state.goals.filter(Goals::isLive), today)
            .map { it.id to it.title }
        DecisionEditorSheet(contexts, { decisionEdit = false }) { body, goal ->
            decisionEdit = false
            scope.launch { state.createDecision(body, goal) }
        }
    }
}

/**
 * One goal in the Goals section. The icon shows whether the goal is met, late or open,
 * and is tinted with the danger colour when the goal is late. Clicking opens the settle dialog.
 */
@Composable
private fun GoalRow(goal: CrmGoal, date: LocalDate, resources: Resources, onSettle: () -> Unit) {
    // Status MET takes precedence over lateness when the icon is chosen, while the tint follows
    // lateness alone.
    val late = Goals.isLate(goal, date)
    WorkRow(
        title = goal.title,
        onClick = onSettle,
        leading = {
            WorkMark(
                when {
                    goal.status == GoalStatus.MET -> Icons.Outlined.CheckCircle
                    late -> Icons.Outlined.ErrorOutline
                    else -> Icons.Outlined.Flag
                },
                tint = if (late) Starlings.colors.danger else Starlings.colors.secondary,
            )
        },
    ) {
        // The date is passed on so that OverviewText.goal can word the goal against today.
        WorkMeta(OverviewText.goal(resources, goal, date))
    }
}

// Row and menu content for the tasks of the subject overview; tapping the mark completes or
// reopens the task.
@Composable
private fun OverviewTaskRow(
    task: CrmTaskWire,
    now: Long,
    res: Resources,
    store: WorkStore,
    subject: SubjectRef,
    agents: List<PeerWire>,
    tasks: SubjectTasksState,
    onOpen: () -> Unit,
    onToggleDone: () -> Unit,
    onHandOff: (HandOffRequest) -> Unit,
    onDelete: () -> Unit,
) {
    // Compared against the pane's now, captured at recomposition, so a task turns overdue on a
    // later recomposition, not on its own.
    val overdue = TaskDates.isOverdue(task.dueDate, now)
    val scope = rememberCoroutineScope()
    // The trailing Unit makes the lambda return Unit instead of the launched Job. It is remembered
    // per scope and tasks state, so menus receive a stable reload callback.
    val reload = remember(scope, tasks) { { scope.launch { reloadTasks(tasks) }; Unit } }
    // Null when no favorite action applies; listOfNotNull below then leaves the menu as it is.
    val favorite = favoriteRowAction(FavoriteTargets.task(task.id))
    // Proposed tasks only get the proposal menu.
    val menu =
        if (TaskStatus.of(task.status).isProposed) {
            subjectProposedTaskMenu(res, store, task, reload, tasks.haptic)
        } else {
            // The menu's delete callback ignores its two arguments and calls onDelete, which sets
            // the pane's pendingDelete so deletion goes through TaskDeleteDialog.
            subjectTaskMenu(res, store, task, subject, reload, agents, onHandOff, tasks.haptic) { _, _ -> onDelete() }
        }
    // The menu entries come first and the favorite action last. Long press opens the menu, while a
    // tap on the row opens the task.
    WorkRowMenu(menu + listOfNotNull(favorite)) { showMenu ->
        WorkRow(
            title = task.title,
            onClick = onOpen,
            onLongClick = showMenu,
            leading = {
                Box(Modifier.clickable(role = Role.Button, onClickLabel = res.getString(R.string.work_complete_task, task.title), onClick = onToggleDone)) {
                    // The mark has its own clickable with an accessibility label naming the task,
                    // so a tap on it toggles done instead of opening the row. An overdue task
                    // shows the error icon in the danger colour.
                    WorkMark(
                        imageVector = if (overdue) Icons.Outlined.ErrorOutline else Icons.Filled.Check,
                        tint = if (overdue) Starlings.colors.danger else Starlings.colors.secondary,
                    )
                }
            },
            trailing = {
                WorkMeta(
                    listOfNotNull(
                        WorkFormat.status(res, TaskStatus.of(task.status)),
                        OverviewText.day(task.dueDate)?.let { res.getString(R.string.work_due_on, it) },
                    ).joinToString(" \u00b7 "),
                )
            },
        )
    }
}

/**
 * One linked issue in the Issues section: a circle for open, a check for any other state, and a
 * trailing "repo #number · state" line. A tap opens the issues pane, and a long press opens the
 * state-change menu, after which the subject's issues are reloaded.
 */
@Composable
private fun IssueRow(
    wire: CrmIssueWire,
    resources: Resources,
    repository: WorkStore,
    subject: SubjectRef,
    state: SubjectIssuesState?,
    onOpen: () -> Unit,
) {
    // Only the OPEN state that IssueThread derives from state and stateReason counts as open;
    // every other result shows the check mark.
    val open = IssueThread.state(wire.state, wire.stateReason) == IssueThread.State.OPEN
    // Remembered per issues state, so the menu's callback reloads the same state it was built
    // with.
    val onChanged: suspend () -> Unit = remember(state) { { loadSubjectIssues(state) } }
    WorkRowMenu(issueStateMenu(resources, repository, wire, subject.id, onChanged)) { showMenu ->
        WorkRow(
            title = wire.title,
            onClick = onOpen,
            onLongClick = showMenu,
            leading = {
                WorkMark(
                    imageVector = if (open) Icons.Outlined.Circle else Icons.Outlined.CheckCircle,
                )
            },
            trailing = {
                WorkMeta("${wire.repo} #${wire.number} \u00b7 ${issueStateSummary(resources, wire)}")
            },
        )
    }
}

/**
 * Draws one section as a foldable card. The header holds the fold title, the count when above
 * zero, and an add button when the section has onAdd. The body, shown only when open, gives an
 * error first, then a placeholder while loading with no rows, and otherwise the rows with dividers
 * and an optional show-all link.
 */
@Composable
private fun OverviewSectionCard(
    section: OverviewSection,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val palette = Starlings.colors
    WorkSection(
        header = {
            WorkFoldTitle(
                section.title,
                !expanded,
                stringResource(R.string.work_folded),
                stringResource(R.string.work_open),
                onToggle,
            )
            if (section.count > 0) {
                // A count of 0 is hidden, which is why the context blocks pass 0.
                Text(
                    " ${section.count}",
                    color = palette.secondary,
                    style = StarlingsType.footnote,
                )
            }
            Spacer(Modifier.weight(1f))
            section.onAdd?.let { action ->
                WorkIconButton(
                    Icons.Filled.Add,
                    section.addLabel.orEmpty(),
                    action,
                    palette.secondary,
                )
            }
        },
    ) {
        // A folded section shows only its header.
        if (expanded) {
        // The error wins even when rows exist, so a failed refresh hides stale rows until a retry
        // succeeds.
        val message = section.error
        if (message != null) {
            // The retry label and action are shown only when the section has a retry callback.
            WorkErrorNotice(
                message,
                section.retry?.let { stringResource(R.string.work_retry) },
                section.retry,
            )
        } else if (section.loading && section.rows.isEmpty()) {
            // Placeholders appear only while loading with no rows; rows that are already loaded
            // stay visible during a reload.
            WorkPlaceholderRows()
        } else {
            section.rows.forEachIndexed { index, row ->
                if (index > 0) WorkDivider()
                row()
            }
            // The threshold of five matches the take(5) in the pane. For example, a count of 7
            // shows five rows and the link, while a count of 5 shows no link.
            if (section.showAll != null && section.count > 5) {
                WorkDivider()
                Text(
                    stringResource(R.string.work_show_all),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button, onClick = section.showAll)
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                    color = palette.accent,
                    style = StarlingsType.footnote.copy(fontWeight = FontWeight.Medium),
                )
            }
        }
        }
    }
}

// Header card for a subject: title, subtitle, pipeline label and open-task count, then the
// message of a failed write while one is set.
@Composable
private fun SubjectOverviewHeader(
    state: SubjectOverviewState,
    resources: Resources,
    ref: SubjectRef,
    wire: CrmSubjectDetailWire?,
    openTasks: Int,
    store: WorkStore,
) {
    val colors = Starlings.colors
    // Prefers the singular name configured for the kind. Without one, events fall back to the
    // event string and every other kind to the organization field string.
    val kindLabel = SubjectKindNames.singular(store.kindNames, ref.kind)
        ?: resources.getString(
            if (ref.kind == CrmSubjectKind.EVENT) R.string.work_kind_event
            else R.string.work_field_organization,
        )
    WorkSection(
        modifier = Modifier.padding(top = 8.dp),
        header = { WorkHeaderTitle(kindLabel) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The loaded detail's title wins over the title carried by the ref.
            Text(
                text = wire?.title ?: ref.title,
                style = StarlingsType.headline,
                color = colors.primary,
            )
            // Empty parts are dropped before joining, so a subtitle "Spring launch" with an
            // organization "Harbour Club" reads "Spring launch · Harbour Club", and either one
            // alone shows without the dot.
            val subtitle = listOfNotNull(wire?.subtitle, wire?.organizationName)
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    style = StarlingsType.subheadline,
                    color = colors.secondary,
                )
            }
            // Built from the detail's pipeline id and status. The line is hidden when there is no
            // detail or the label comes back empty.
            val pipelineLabel = wire?.let {
                SubjectPipelines.label(store.pipelines, ref.kind, it.pipelineId, it.status)
            }?.takeIf { it.isNotEmpty() }
            if (pipelineLabel != null) {
                Text(
                    text = pipelineLabel,
                    style = StarlingsType.caption,
                    color = colors.secondary,
                )
            }
            // Uses a plural resource, so 1 and 3 open tasks get their own wording. Nothing is
            // shown at 0.
            if (openTasks > 0) {
                Text(
                    text = resources.getQuantityString(
                        R.plurals.work_open_tasks_n,
                        openTasks,
                        openTasks,
                    ),
                    style = StarlingsType.caption,
                    color = colors.secondary,
                )
            }
        }
        // Placed after the column, inside the same card, and shown for as long as writeError is
        // set.
        state.writeError?.let { message -> WorkErrorNotice(message) }
    }
}
/** The structured answers of a form submission, grouped by section. */
@Composable
private fun SubmissionAnswers(submission: FormSubmission) {
    val colors = Starlings.colors

    SelectionContainer {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Falls back to the date part of the raw timestamp when it can't be formatted.
            val day = OverviewText.day(submission.submittedAt)
            // take(10) returns the whole string when submittedAt is shorter than ten characters.
            val whenLabel = stringResource(
                R.string.work_sent_on,
                day ?: submission.submittedAt.take(10),
            )
            Text(
                text = whenLabel,
                color = colors.secondary,
                style = StarlingsType.footnote,
            )

            // Sections and their answers are drawn in the order the submission lists them. The
            // SelectionContainer above lets the answers be selected and copied.
            for (section in submission.sections) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = section.title,
                        color = colors.secondary,
                        style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold),
                    )
                    for (answer in section.answers) {
                        // Question small + secondary-colored, answer larger + primary.
                        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text(
                                text = answer.question,
                                color = colors.secondary,
                                style = StarlingsType.caption,
                            )
                            Text(
                                text = answer.answer,
                                color = colors.primary,
                                style = StarlingsType.subheadline,
                            )
                        }
                    }
                }
            }
        }
    }
}
/**
 * Settle one goal: mark it met, drop it, or reopen a settled one.
 */
@Composable
private fun GoalSettleDialog(
    goal: CrmGoal,
    onDismiss: () -> Unit,
    onPick: (GoalStatus) -> Unit,
) {
    val palette = Starlings.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (goal.status == GoalStatus.OPEN) {
                TextButton(onClick = { onPick(GoalStatus.MET) }) {
                    Text(
                        stringResource(R.string.work_goal_met),
                        color = palette.primary,
                    )
                }
            } else {
                TextButton(onClick = { onPick(GoalStatus.OPEN) }) {
                    Text(
                        stringResource(R.string.work_reopen),
                        color = palette.primary,
                    )
                }
            }
        },
        dismissButton = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Only an open goal can be dropped.
                if (goal.status == GoalStatus.OPEN) {
                    TextButton(onClick = { onPick(GoalStatus.DROPPED) }) {
                        Text(
                            stringResource(R.string.work_goal_drop),
                            color = palette.danger,
                        )
                    }
                }
                // Cancel is always present, under the drop button when that one shows.
                TextButton(onClick = onDismiss) {
                    Text(
                        stringResource(R.string.work_cancel),
                        color = palette.primary,
                    )
                }
            }
        },
        title = {
            Text(goal.title, color = palette.primary, style = StarlingsType.headline)
        },
        containerColor = palette.elevated,
    )
}

/**
 * Sheet for creating or editing a goal: its title text, an optional target day and an optional
 * owner. The goals parameter holds the owner options as id and name pairs. Save is enabled only
 * while the text is not blank, and it hands the current text, day and owner to onSave.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GoalEditorSheet(
    goals: List<Pair<String, String>>,
    initialGoalText: String,
    initialTargetDate: Long?,
    initialOwnerSubjectId: String?,
    onDismiss: () -> Unit,
    onSave: (goalText: String, targetDate: LocalDate?, ownerSubjectId: String?) -> Unit,
) {
    val resources = LocalContext.current.resources
    // Every holder is remembered without keys, so the initial values are read only on first
    // composition and later changes to them are ignored.
    val goalText = remember { mutableStateOf(initialGoalText) }
    // The date is held as a calendar day in the device zone, so any time of day in
    // initialTargetDate is dropped.
    val targetDate = remember { mutableStateOf(initialTargetDate?.let {
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate()
    }) }
    // The picker starts from the raw millis passed in, which is independent of the zone-converted
    // day held above.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = initialTargetDate)
    val datePickerVisible = remember { mutableStateOf(false) }
    val owner = remember { mutableStateOf(initialOwnerSubjectId) }
    // An empty initial text selects the new-goal title; any other initial text selects the edit
    // title.
    WorkSheet(
        title = resources.getString(if (initialGoalText.isEmpty()) R.string.work_new_goal else R.string.work_edit_goal),
        dismissText = resources.getString(R.string.work_close),
        onDismiss = onDismiss,
        confirmText = resources.getString(R.string.work_save),
        confirmEnabled = goalEditorText(goalText).isNotBlank(),
        onConfirm = { onSave(goalEditorText(goalText), goalEditorTargetDate(targetDate), goalEditorOwner(owner)) },
    ) {
        WorkSection {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                StarlingsField(
                    value = goalEditorText(goalText),
                    onValueChange = { setGoalTitle(goalText, it.replace('\n', ' ')) },
                    placeholder = resources.getString(
                        R.string.work_goal_prompt,
                        SubjectKindNames.mid(LocalKindNames.current.project.singular),
                    ),
                )
            }
        }
        WorkSection {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // Switching on keeps an existing day or falls back to today in the device zone;
                // switching off clears the day, so the goal is saved without a date.
                StarlingsToggle(
                    label = resources.getString(R.string.work_target_date),
                    checked = goalEditorTargetDate(targetDate) != null,
                    onCheckedChange = { on ->
                        setGoalDate(
                            targetDate,
                            if (on) goalEditorTargetDate(targetDate) ?: LocalDate.now() else null,
                        )
                    },
                )
            }
            // The day row shows only while a date is set. The day is turned back into millis at
            // the start of that day in the device zone for WorkFormat.day, and a tap opens the
            // picker.
            goalEditorTargetDate(targetDate)?.let { date ->
                WorkDivider()
                WorkLabeledRow(
                    label = resources.getString(R.string.work_by),
                    value = WorkFormat.day(date.atStartOfDay(ZoneId.systemDefault())
                        .toInstant().toEpochMilli()),
                    onClick = { setGoalEditorDatePickerVisible(datePickerVisible, true) },
                )
            }
        }
        // The owner picker is hidden when there are no members. Otherwise its first option is null
        // with the nobody-yet label, followed by the members.
        if (goals.isNotEmpty()) {
            WorkSection {
                MenuPicker(
                    label = resources.getString(R.string.work_owner),
                    options = listOf(null to resources.getString(R.string.work_nobody_yet)) + goals,
                    selection = goalEditorOwner(owner),
                    onChange = { setGoalEditorOwner(owner, it) },
                )
            }
        }
    }
    // When the picker is confirmed with no day selected, the current day is kept rather than
    // cleared. Either way the picker then closes.
    if (goalEditorDatePickerVisible(datePickerVisible)) {
        DateFieldDialog(
            state = datePickerState,
            onDismiss = { setGoalEditorDatePickerVisible(datePickerVisible, false) },
            onConfirm = {
                // The picker works in UTC epoch millis, so the day is read back in UTC.
                setGoalDate(targetDate, datePickerState.selectedDateMillis
                    ?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    ?: goalEditorTargetDate(targetDate))
                setGoalEditorDatePickerVisible(datePickerVisible, false)
            },
        )
    }
}

/** The goal editor's day picker: Done hands the picked day on; Cancel, back or an outside tap close it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateFieldDialog(state: DatePickerState, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val colors = Starlings.colors
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.work_done), color = colors.primary) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.work_cancel), color = colors.primary) } },
    ) { DatePicker(state = state) }
}

/**
 * Sheet for recording a decision. It starts with empty text and no picked goal each time it opens,
 * enables save only for non-blank text, and passes the text and the picked goal id, or null, to
 * onSave.
 */
@Composable
private fun DecisionEditorSheet(
    goals: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    onSave: (text: String, supersedesDecisionId: String?) -> Unit,
) {
    val resources = LocalContext.current.resources
    val text = remember { mutableStateOf("") }
    val supersedes = remember { mutableStateOf<String?>(null) }
    WorkSheet(
        title = resources.getString(R.string.work_record_decision),
        dismissText = resources.getString(R.string.work_close),
        onDismiss = onDismiss,
        confirmText = resources.getString(R.string.work_save),
        confirmEnabled = decisionText(text).isNotBlank(),
        onConfirm = { submitDecision(onSave, text, supersedes) },
    ) {
        decisionPickerSheet(goals, resources, text, supersedes)
    }
}

/** Sheet body: the decision text and, when goals exist, which of them —if any— it closes. */
@Composable
private fun ColumnScope.decisionPickerSheet(
    activeGoals: List<Pair<String, String>>,
    r: Resources,
    text: MutableState<String>,
    closes: MutableState<String?>,
) {
    WorkSection {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // A multi-line field six lines tall at minimum. Unlike the goal title, line breaks are
            // kept.
            StarlingsField(
                decisionText(text),
                { setDecisionText(text, it) },
                r.getString(R.string.work_decision_prompt),
                singleLine = false,
                minLines = 6,
            )
        }
    }
    // Without active goals there is no picker, and the decision is saved with no goal. Otherwise
    // null, labelled none, is the first option.
    if (activeGoals.isNotEmpty()) {
        WorkSection {
            MenuPicker(
                r.getString(R.string.work_goal),
                listOf(null to r.getString(R.string.work_none)) + activeGoals,
                decisionPicked(closes),
            ) { setDecisionPicked(closes, it) }
        }
    }
}

private fun decisionText(state: MutableState<String>): String = state.value

private fun decisionPicked(state: MutableState<String?>): String? = state.value

/** Hands the typed decision and the picked goal, if any, to the caller. */
private fun submitDecision(onSubmit: (String, String?) -> Unit, text: MutableState<String>, closes: MutableState<String?>) =
    onSubmit(decisionText(text), decisionPicked(closes))
/** The date shown for an event — the fetched detail wins over the passed date — and the event time. */
private fun eventWhen(r: android.content.res.Resources, detail: CrmSubjectDetailWire?, eventDate: String?): List<String> {
    // Only the first ten characters are parsed, as an ISO local date, and the result is formatted
    // in the device's FULL localized style. A missing date or a failed parse gives the no-date-yet
    // text.
    val date = (detail?.eventDate ?: eventDate)
        ?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        ?.let { DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).format(it) }
        ?: r.getString(R.string.work_no_date_yet)
    // The date line always comes first, so the list is never empty.
    val rows = mutableListOf(date)
    // A time row is added only when startAt parses. It is shown in the detail's timezone when that
    // is a valid zone id, otherwise in the device zone, and the raw timezone text is still
    // appended after the time.
    detail?.startAt?.let { TaskDates.parse(it) }?.let { start ->
        val zone = detail.timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
        rows += listOfNotNull(StarlingsClock.time(Instant.ofEpochMilli(start), zone), detail.timezone)
            .joinToString(" ")
    }
    return rows
}

/** Related projects and leads, each labelled with its pipeline status or, failing that, the kind's name. */
private fun relatedSubjects(
    r: android.content.res.Resources,
    detail: CrmSubjectDetailWire?,
    pipelines: List<Pipeline>,
    nouns: KindNames,
): List<Pair<SubjectRef, String>> {
    // No detail, or no related block in it, yields an empty list.
    val related = detail?.related ?: return emptyList()
    // The untitled fallbacks name the kind with the word form that SubjectKindNames.mid returns,
    // and they replace both null and empty titles.
    val untitledProject = r.getString(R.string.work_untitled_project, SubjectKindNames.mid(nouns.project.singular))
    val untitledLead = r.getString(R.string.work_untitled_lead, SubjectKindNames.mid(nouns.lead.singular))
    // Projects come first, then leads. The label is read with no pipeline id, only the row's
    // status, and an empty label falls back to the kind's singular name.
    return related.projects.map { row ->
        val ref = SubjectRef(CrmSubjectKind.PROJECT, row.id, row.title?.takeIf { it.isNotEmpty() } ?: untitledProject)
        ref to SubjectPipelines.label(pipelines, CrmSubjectKind.PROJECT, null, row.status).ifEmpty { nouns.project.singular }
    } + related.leads.map { row ->
        val ref = SubjectRef(CrmSubjectKind.LEAD, row.id, row.title?.takeIf { it.isNotEmpty() } ?: untitledLead)
        ref to SubjectPipelines.label(pipelines, CrmSubjectKind.LEAD, null, row.status).ifEmpty { nouns.lead.singular }
    }
}

// State readers and setters used by the editor sheets.
private fun goalEditorText(state: MutableState<String>): String = state.value
private fun goalEditorTargetDate(state: MutableState<LocalDate?>): LocalDate? = state.value
private fun goalEditorOwner(state: MutableState<String?>): String? = state.value
private fun setGoalEditorOwner(state: MutableState<String?>, value: String?) { state.value = value }
private fun goalEditorDatePickerVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setGoalEditorDatePickerVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setGoalTitle(state: MutableState<String>, value: String) { state.value = value }
private fun setGoalDate(state: MutableState<LocalDate?>, value: LocalDate?) { state.value = value }
private fun setDecisionText(state: MutableState<String>, value: String) { state.value = value }
private fun setDecisionPicked(state: MutableState<String?>, value: String?) { state.value = value }
