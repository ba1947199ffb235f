/*
 * Shows the subjects attached to a document as chips, each with a close icon that removes it, plus
 * an add control that opens a bottom-sheet search picker. Every add or remove goes through save,
 * which updates the visible list at once, persists it with data.setSubjects, then adopts the
 * returned list or rolls back and reports the error. Chip labels read a state map of names, filled
 * by resolving subjects through the directory and by the names of picked hits. The picker
 * debounces its query, searches the directory, and disables hits whose ref is already attached.
 */
package work.starlings.android.workspace.docs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.work.SubjectKindNames
import work.starlings.android.workspace.work.LocalKindNames

/**
 * The subjects a document is about: chips with a remove affordance and an
 * inline picker backed by [DocsSubjectDirectory].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DocsSubjectEditor(
    documentId: String,
    subjects: List<DocsSubject>,
    data: DocsData,
    directory: DocsSubjectDirectory,
    onChanged: (DocsDocumentDetail) -> Unit,
    onError: (String) -> Unit,
) {
    val palette = Starlings.colors
    val scope = rememberCoroutineScope()
    // Keyed on documentId and subjects, so new input from the caller replaces any local edits that
    // have not come back yet.
    val shown = remember(documentId, subjects) { mutableStateOf(subjects) }

    // Resolved names for the chips, looked up per subject.
    val names = remember(documentId) { mutableStateMapOf<String, String>() }
    val adding = remember { mutableStateOf(false) }
    val removeDescription = stringResource(R.string.docs_remove)

    // The key is the refs joined into one string, for example "a, b". The effect restarts only
    // when refs are added, removed or reordered, and a restart cancels a lookup loop that is still
    // running.
    LaunchedEffect(shown.value.joinToString { it.ref }) {
        for (subject in shown.value) {
            // Refs that already have a name are skipped, including names stored from picked hits,
            // so each ref is looked up once.
            if (names[subject.ref] != null) continue
            try {
                // A null result writes no entry, so the same ref is tried again the next time the
                // effect runs.
                directory.name(subject)?.let { names[subject.ref] = it }
            } catch (error: CancellationException) {
                // Rethrown so a restarted or disposed effect actually stops instead of the catch
                // below swallowing the cancellation.
                throw error
            } catch (_: Exception) {
                // A name that cannot be resolved is skipped.
            }
        }
    }

    // Optimistic update: previous is captured at call time and is the only state a failure
    // restores.
    fun save(next: List<DocsSubject>) {
        val previous = shown.value
        // Set before the launch so the chips change immediately, without waiting for the network.
        shown.value = next
        scope.launch {
            try {
                val detail = data.setSubjects(documentId, next)
                // The list returned by setSubjects replaces next, so any change the backend makes
                // to it is what ends up shown.
                shown.value = detail.subjects
                onChanged(detail)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Rolls back to the list from before this call and leaves onChanged uncalled.
                shown.value = previous
                onError(DocsData.describe(error))
            }
        }
    }

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (subject in shown.value) {
            // names is snapshot state, so a chip recomposes with its resolved name as soon as the
            // lookup stores it.
            val label = DocsSubjects.label(subject, names)
            Row(
                modifier = Modifier
                    .background(palette.secondary.copy(alpha = 0.14f), CircleShape)
                    .padding(start = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = label,
                    style = StarlingsType.caption,
                    color = palette.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The description joins the remove text and the label, so a screen reader says
                // which subject the button removes.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "$removeDescription $label",
                    tint = palette.secondary,
                    modifier = Modifier
                        .clickable(role = Role.Button) {
                            // Reads shown.value at click time rather than the list this loop
                            // iterated, so it removes from the latest state.
                            save(DocsSubjects.removing(shown.value, subject))
                        }
                        .padding(6.dp)
                        .size(10.dp),
                )
            }
        }
        Row(
            modifier = Modifier
                .clickable(role = Role.Button) { adding.value = true }
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No description, because the text beside it already names the action.
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                tint = palette.accentMark,
                modifier = Modifier.size(12.dp),
            )
            Text(
                stringResource(R.string.docs_subject),
                style = StarlingsType.caption,
                color = palette.accentMark,
            )
        }
    }

    // The picker exists only while adding is true, so dismissing it drops its query and results.
    // On a pick, the hit name is stored before saving so the new chip is labelled without a
    // lookup.
    if (adding.value) {
        SubjectPicker(
            directory = directory,
            current = shown.value,
            onDismiss = { adding.value = false },
            onPick = { hit ->
                names[hit.subject.ref] = hit.name
                adding.value = false
                save(DocsSubjects.adding(shown.value, hit.subject))
            },
        )
    }
}

/**
 * Bottom-sheet search over the directory. current is used only to mark hits that are already
 * attached.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SubjectPicker(
    directory: DocsSubjectDirectory,
    current: List<DocsSubject>,
    onDismiss: () -> Unit,
    onPick: (DocsSubjectHit) -> Unit,
) {
    val palette = Starlings.colors
    // Remembered inside the picker, so each time it opens it starts with an empty query and no
    // results.
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<DocsSubjectHit>>(emptyList()) }

    // Debounced search whenever the query changes.
    LaunchedEffect(query.value) {
        // Because the effect is keyed on the query, every keystroke cancels this delay. Only a
        // query left unchanged for DEBOUNCE_MS reaches search. The empty query on open also runs
        // once.
        delay(DocsSubjects.DEBOUNCE_MS)
        results.value = try {
            directory.search(query.value)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed search shows as no results, which appears as the "none" message when the
            // query is non-empty.
            emptyList()
        }
    }

    // Skipping the partial state makes the sheet open fully expanded.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val kind = SubjectKindNames.mid(LocalKindNames.current.project.singular)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheet,
        containerColor = palette.canvas,
    ) {
        // imePadding and verticalScroll keep the field and results reachable while the keyboard is
        // open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StarlingsField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = stringResource(R.string.docs_subject_search, kind),
            )
            // Until the debounced search finishes, results still hold the previous query's hits.
            if (results.value.isEmpty()) {
                Text(
                    stringResource(
                        if (query.value.isEmpty()) R.string.docs_subject_type
                        else R.string.docs_subject_none,
                    ),
                    style = StarlingsType.footnote,
                    color = palette.secondary,
                )
            } else {
                results.value.forEach { hit ->
                    val held = current.any { it.ref == hit.subject.ref }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(if (held) 0.5f else 1f)
                            .clickable(enabled = !held, role = Role.Button) {
                                onPick(hit)
                            }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            hit.name,
                            style = StarlingsType.body,
                            color = palette.primary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // Only the first character is uppercased, for example "project" becomes
                        // "Project".
                        Text(
                            hit.subject.kind.replaceFirstChar { it.uppercaseChar() },
                            style = StarlingsType.caption,
                            color = palette.secondary,
                        )
                    }
                }
            }
        }
    }
}
