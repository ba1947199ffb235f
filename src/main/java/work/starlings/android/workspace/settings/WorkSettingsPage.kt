/*
 * Renders the owner's settings for which subject kinds appear in Work and which inbox sources are
 * on. A WorkStore is built per account on the composition's coroutine scope, and a launched effect
 * loads its subject state. Until that state exists, only a placeholder or the load error shows.
 * After that, each toggle goes through write, which runs the store update in the same scope and
 * records any failure in the error state shared with the load. Ordering, hidden-set arithmetic and
 * enablement come from WorkSettingsRows; labels come from the helpers below, built from the
 * owner's own kind names.
 */
package work.starlings.android.workspace.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.ui.ListFooter
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.workspace.work.SubjectKindNames
import work.starlings.android.workspace.work.WorkStore
import work.starlings.android.workspace.work.inboxSourceTitle
import work.starlings.android.workspace.work.workMessage
import work.starlings.contracts.KindNames

/**
 * Что показывать в Делах: типы объектов и источники входящих.
 */
@Composable
fun WorkSettingsPage(account: OwnerAccount) {
    val scope = rememberCoroutineScope()
    // Keyed on account, so a different account gets a new store, which in turn restarts the load
    // effect keyed on that store.
    val store = remember(account) { WorkStore(account, scope) }
    // Shared by the initial load and every toggle write; a write that completes clears it.
    val error = remember { mutableStateOf<String?>(null) }

    // Runs again only when store changes, not on every recomposition.
    LaunchedEffect(store) {
        try {
            store.loadSubjectState()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the page or replacing the store ends the
            // load instead of showing it as an error.
            throw e
        } catch (failure: Exception) {
            error.value = workMessage(failure)
        }
    }

    val state = store.subjectState

    if (state == null) {
        // Пока состояния нет: скелет секции, а при сбое загрузки — текст ошибки.
        ListSection(stringResource(R.string.settings_show_in_work)) {
            // The skeleton and the error notice are mutually exclusive: once the load fails, the
            // notice replaces the placeholder rows.
            if (error.value == null) WorkPlaceholderRows()
            error.value?.let { WorkErrorNotice(it) }
        }
        return
    }

    // Скрытые типы и типы, которые можно показать, по текущему состоянию.
    val hidden = WorkSettingsRows.hiddenKinds(state.hiddenKinds?.map { it.value }, state.salesEnabled)
    val offered = WorkSettingsRows.offered(state.workModules?.map { it.value })

    Column {
        ListSection(stringResource(R.string.settings_show_in_work)) {
            offered.forEachIndexed { index, kind ->
                val checked = kind.kind !in hidden
                // Every row except the last gets a divider.
                ListRow(divider = index < offered.lastIndex) {
                    StarlingsToggle(
                        title = kindTitle(kind, store.kindNames),
                        checked = checked,
                        onCheckedChange = { on ->
                            write(scope, error) {
                                // Sends the whole new hidden set, derived from this composition's
                                // snapshot plus this one change, rather than a single-kind update.
                                store.setHiddenKinds(
                                    WorkSettingsRows.toggled(hidden, kind.kind, on),
                                )
                            }
                        },
                    )
                    Detail(kindDetail(kind, store.kindNames))
                }
            }
            // Failures from any toggle write appear once, under the whole kinds section.
            error.value?.let { WorkErrorNotice(it) }
        }
        ListFooter(stringResource(R.string.settings_show_in_work_footer))
    }

    // Captured here because inboxSourceTitle takes raw resources rather than reading them in
    // composition.
    val context = LocalContext.current
    val sources = WorkSettingsRows.inboxSources(state.inboxAvailableSources.map { it.value })
    // With no available sources, the inbox section and its footer are skipped entirely.
    if (sources.isEmpty()) return

    Column {
        ListSection(stringResource(R.string.settings_inbox)) {
            sources.forEachIndexed { index, source ->
                ListRow(divider = index < sources.lastIndex) {
                    // Whether a toggle can be used depends on the source and on salesEnabled.
                    StarlingsToggle(
                        title = inboxSourceTitle(context.resources, source),
                        checked = WorkSettingsRows.isOn(state.inboxSources, source),
                        onCheckedChange = { on ->
                            write(scope, error) { store.setInboxSource(source, on) }
                        },
                        enabled = WorkSettingsRows.isEnabled(source, state.salesEnabled),
                    )
                    // Sources without an explanation get no detail line.
                    inboxDetail(source, store.kindNames)?.let { Detail(it) }
                }
            }
        }
        ListFooter(stringResource(R.string.settings_inbox_footer))
    }
}

/** Название типа во множественном числе. */
@Composable
private fun kindTitle(kind: WorkSettingsRows.ShownKind, names: KindNames): String = when (kind) {
    // Projects and leads use the owner's chosen plural names; organizations and events use fixed
    // strings.
    WorkSettingsRows.ShownKind.PROJECT -> names.project.plural
    WorkSettingsRows.ShownKind.LEAD -> names.lead.plural
    WorkSettingsRows.ShownKind.ORGANIZATION -> stringResource(R.string.settings_kind_organizations)
    WorkSettingsRows.ShownKind.EVENT -> stringResource(R.string.settings_kind_events)
}

@Composable
private fun kindDetail(kind: WorkSettingsRows.ShownKind, names: KindNames): String = when (kind) {
    WorkSettingsRows.ShownKind.PROJECT ->
        stringResource(R.string.settings_kind_projects_detail, names.project.plural)
    // The lead explanation is filled with both the singular and the plural form of the owner's
    // lead name, each passed through SubjectKindNames.mid.
    WorkSettingsRows.ShownKind.LEAD -> stringResource(
        R.string.settings_kind_leads_detail,
        SubjectKindNames.mid(names.lead.singular),
        SubjectKindNames.mid(names.lead.plural),
    )
    WorkSettingsRows.ShownKind.ORGANIZATION ->
        stringResource(R.string.settings_kind_organizations_detail)
    WorkSettingsRows.ShownKind.EVENT -> stringResource(R.string.settings_kind_events_detail)
}

/** Пояснение к источнику входящих или null, если его нет. */
@Composable
private fun inboxDetail(source: String, names: KindNames): String? = when (source) {
    // Формулировку диктует слово, на которое владелец сам назвал свои лиды.
    "sales" -> stringResource(
        R.string.settings_inbox_sales,
        SubjectKindNames.mid(names.lead.singular),
        SubjectKindNames.withArticle(names.lead.singular),
    )
    "commercial" -> stringResource(
        R.string.settings_inbox_commercial,
        SubjectKindNames.withArticle(names.lead.singular),
    )
    else -> inboxDetailText(source)?.let { stringResource(it) }
}

/**
 * Maps fixed source keys to their explanation resources; "sales" and "commercial" are handled
 * earlier in inboxDetail because they need arguments, and any other unknown key gives null.
 */
private fun inboxDetailText(source: String): Int? = when (source) {
    "submission" -> R.string.settings_inbox_submission
    "question" -> R.string.settings_inbox_question
    "card" -> R.string.settings_inbox_card
    "note" -> R.string.settings_inbox_note
    "task" -> R.string.settings_inbox_task
    "booking" -> R.string.settings_inbox_booking
    "guest" -> R.string.settings_inbox_guest
    "followup" -> R.string.settings_inbox_followup
    "decision" -> R.string.settings_inbox_decision
    "interest" -> R.string.settings_inbox_interest
    "mention" -> R.string.settings_inbox_mention
    "comment" -> R.string.settings_inbox_comment
    "invitation" -> R.string.settings_inbox_invitation
    "forwarded" -> R.string.settings_inbox_forwarded
    else -> null
}

/**
 * Запускает изменение: при успехе сбрасывает ошибку, при сбое показывает её текст.
 */
private fun write(
    scope: CoroutineScope,
    error: MutableState<String?>,
    change: suspend () -> Unit,
) {
    // Launched in the page's composition scope, so pending writes are cancelled when the page
    // leaves composition.
    scope.launch {
        try {
            change()
            // Reached only if change returns without throwing, so a successful toggle dismisses an
            // earlier error.
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (failure: Exception) {
            error.value = workMessage(failure)
        }
    }
}

@Composable
private fun Detail(text: String) {
    // The secondary-colored footnote line shown under a toggle row.
    Text(
        text = text,
        color = Starlings.colors.secondary,
        style = StarlingsType.footnote,
    )
}
