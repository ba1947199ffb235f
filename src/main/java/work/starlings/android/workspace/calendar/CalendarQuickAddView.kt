/*
 * Collects a one-line event description, passes its trimmed text to store.quickAdd in a coroutine,
 * and swaps the whole sheet for CalendarEditor opened with the returned prefill. The reading flag
 * blocks a second submit and freezes the text field while that call runs. onClose and onSaved go
 * straight through to the editor.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.FormSheetBar
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.StarlingsField

@Composable
internal fun CalendarQuickAddView(
    store: CalendarStore,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val sentence = remember { mutableStateOf("") }
    // True from submit until store.quickAdd returns; it relabels and disables the bar action and
    // makes the field ignore edits.
    val reading = remember { mutableStateOf(false) }
    // Result of reading the typed sentence; when non-null the editor is shown
    // prefilled with it instead of the quick-add field.
    val prefill = remember { mutableStateOf<QuickAddPrefill?>(null) }
    val focus = remember { FocusRequester() }

    val reviewing = prefill.value
    // Nothing here resets prefill, so once it is set this quick-add form is not shown again.
    if (reviewing != null) {
        CalendarEditor(store, null, null, null, onClose, onSaved, prefill = reviewing)
        return
    }

    // Keyed on Unit, so it runs once when the field first enters composition; a failure from
    // requestFocus is swallowed.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    fun submit() {
        val text = sentence.value.trim()
        // Input such as "   " trims to empty and is ignored, and so is a second submit while a
        // read is running.
        if (text.isEmpty() || reading.value) return
        reading.value = true
        scope.launch {
            // reading is cleared only after quickAdd returns.
            prefill.value = store.quickAdd(text)
            reading.value = false
        }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        // The action is enabled only when no read is running and the text is not blank.
        FormSheetBar(
            stringResource(R.string.cal_quick_add_title),
            stringResource(R.string.cal_close),
            onClose,
            if (reading.value) stringResource(R.string.cal_reading) else stringResource(R.string.cal_next_step),
            !reading.value && sentence.value.isNotBlank(),
            ::submit,
        )
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            ListSection(null) {
                ListRow {
                    // Edits are dropped while reading, so the field keeps showing the text that
                    // was submitted.
                    StarlingsField(
                        sentence.value,
                        { if (!reading.value) sentence.value = it },
                        stringResource(R.string.cal_quick_add_prompt),
                        Modifier.focusRequester(focus),
                        stringResource(R.string.cal_quick_add_menu),
                    )
                }
            }
        }
    }
}
