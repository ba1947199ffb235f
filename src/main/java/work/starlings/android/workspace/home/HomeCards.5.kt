package work.starlings.android.workspace.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsCard
import work.starlings.android.widgets.LaunchAction
import work.starlings.contracts.QuickNote

@Composable
fun QuickNotesCard(
    notes: List<QuickNote>,
    saving: Boolean,
    error: String?,
    nowMs: Long,
    create: suspend (String) -> Boolean,
    delete: (QuickNote) -> Unit,
    edit: (QuickNote) -> Unit,
    fileNote: (QuickNote) -> Unit,
) {
    val t = Starlings.colors
    val scope = rememberCoroutineScope()
    var expanded by rememberSaveable { mutableStateOf(false) }
    var text by rememberSaveable { mutableStateOf("") }
    var page by rememberSaveable { mutableIntStateOf(1) }

    val openItems = HomeFeed.openNotes(notes)
    // Each page shows five more open notes.
    val visibleItems = openItems.take(page * 5)
    // With 12 open notes on page 2, ten are shown and hiddenCount is 2.
    val hiddenCount = openItems.size - visibleItems.size

    val canSave = text.isNotBlank() && !saving
    val focusRequester = remember { FocusRequester() }
    val view = LocalView.current
    HapticWhenSet(Haptic.ERROR, error)
    // Rebuilt whenever canSave changes, so a stale lambda can't save blank text or start a second
    // save while one is running.
    val save = remember(canSave, scope, create, view) {
        {
            if (canSave) {
                scope.launch {
                    val saved = create(text)
                    // Text is cleared and the editor closed only after a successful create, so a
                    // failed save keeps the typed note for retry.
                    if (saved) {
                        text = ""
                        expanded = false
                        Haptic.SUCCESS.perform(view)
                    }
                }
                Unit
            }
        }
    }

    // runCatching absorbs the failure requestFocus throws when the text field isn't attached yet.
    LaunchedEffect(expanded) { if (expanded) runCatching { focusRequester.requestFocus() } }

    val pendingQuickNote by LaunchAction.pendingQuickNote.collectAsStateWithLifecycle()
    LaunchedEffect(pendingQuickNote) {
        if (pendingQuickNote) {
            // The shared flag is cleared before expanding so one launch request opens the editor
            // once, not again on every later collection.
            LaunchAction.pendingQuickNote.value = false
            expanded = true
        }
    }

    StarlingsCard {
        quickNotesContent(
            saving = saving,
            t = t,
            error = error,
            visibleItems = visibleItems,
            hiddenCount = hiddenCount,
            page = page,
            openItems = openItems,
            expanded = expanded,
            focusRequester = focusRequester,
            save = save,
            text = text,
            canSave = canSave,
            nowMs = nowMs,
            delete = delete,
            edit = edit,
            fileNote = fileNote,
            onPageChange = { page = it },
            onExpandedChange = { expanded = it },
            onTextChange = { text = it },
        )
    }
}
