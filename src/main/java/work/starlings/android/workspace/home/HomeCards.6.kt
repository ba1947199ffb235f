package work.starlings.android.workspace.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.HomeCardLabel
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.QuickNote

// Content of the quick notes card: the header with its count and add control, the note input row,
// the visible notes and the fold control.
@Composable
private fun ColumnScope.QuickNotesCardContent(
    saving: Boolean,
    palette: StarlingsPalette,
    error: String?,
    visibleNotes: List<QuickNote>,
    hiddenCount: Int,
    foldState: MutableIntState,
    notes: List<QuickNote>,
    composingState: MutableState<Boolean>,
    focusRequester: FocusRequester,
    onSubmit: () -> Unit,
    draftState: MutableState<String>,
    canSubmit: Boolean,
    now: Long,
    onOpenNote: (QuickNote) -> Unit,
    onEditNote: (QuickNote) -> Unit,
    onDeleteNote: (QuickNote) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HomeCardLabel(stringResource(R.string.home_quick_notes))
            Spacer(Modifier.weight(1f))
            // The count covers all notes, not just visibleNotes, and is left out when there are
            // none.
            if (notes.isNotEmpty()) {
                Text(
                    notes.size.toString(),
                    color = palette.primary,
                    style = StarlingsType.caption.copy(fontWeight = FontWeight.Bold),
                )
            }
            // The add control is hidden while composing, so it cannot be pressed again until
            // composingState goes back to false.
            if (!composingState.value) {
                val addLabel = stringResource(R.string.home_add_note)
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(32.dp)
                        .clickable(role = Role.Button) { composingState.value = true }
                        .clearAndSetSemantics {
                            contentDescription = addLabel
                            role = Role.Button
                            onClick {
                                composingState.value = true
                                true
                            }
                        },
                ) {
                    // The Box above supplies the label, so the icon itself has no description.
                    Icon(Icons.Filled.Add, contentDescription = null, tint = palette.secondary)
                }
            }
        }
        if (composingState.value) {
            val noteLabel = stringResource(R.string.home_note)
            // While saving, the submit button announces the saving label instead of the add label.
            val submitLabel = stringResource(if (saving) R.string.home_saving else R.string.home_add_note)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.field, RoundedCornerShape(24.dp))
                    .padding(start = 14.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The keyboard Done action reaches onSubmit without looking at canSubmit, unlike
                // the button beside it. The field's semantics are also replaced, leaving only the
                // noteLabel description.
                BasicTextField(
                    value = draftState.value,
                    onValueChange = { draftState.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 4.dp)
                        .focusRequester(focusRequester)
                        .clearAndSetSemantics { contentDescription = noteLabel },
                    textStyle = StarlingsType.body.copy(color = palette.primary),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                    maxLines = 6,
                    cursorBrush = SolidColor(palette.accent),
                    decorationBox = { inner ->
                        if (draftState.value.isEmpty()) {
                            // The placeholder is drawn before inner(), so the text field sits over
                            // it, and it disappears as soon as the draft has any character.
                            Text(
                                stringResource(R.string.home_note_placeholder),
                                color = palette.subtle,
                                style = StarlingsType.body,
                            )
                        }
                        inner()
                    },
                )
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(26.dp)
                        .alpha(if (canSubmit) 1f else 0.4f)
                        .background(palette.accent, CircleShape)
                        .clickable(enabled = canSubmit, role = Role.Button) { onSubmit() }
                        .clearAndSetSemantics {
                            contentDescription = submitLabel
                            role = Role.Button
                            // clearAndSetSemantics also drops the disabled state that clickable
                            // would report, so onClick is only declared when canSubmit is true.
                            // Without this check, accessibility services could submit a draft that
                            // the button refuses.
                            if (canSubmit) {
                                onClick {
                                    onSubmit()
                                    true
                                }
                            }
                        },
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = palette.accentInk,
                    )
                }
            }
            // An error is shown only while the input row is open.
            error?.let {
                Text(it, color = palette.danger, style = StarlingsType.caption)
            }
        }
        visibleNotes.forEach { note ->
            NoteRow(note, now, onOpenNote, onEditNote, onDeleteNote)
        }
        // Only one fold control shows at a time. "See more" raises foldState by one step while
        // notes stay hidden. "Show fewer" appears only once nothing is hidden and foldState is
        // above 1, and it resets to 1. While notes remain hidden, there is no collapse control.
        if (hiddenCount > 0) {
            FoldButton(stringResource(R.string.home_see_more, hiddenCount)) {
                foldState.intValue = foldState.intValue + 1
            }
        } else if (foldState.intValue > 1) {
            FoldButton(stringResource(R.string.home_show_fewer)) {
                foldState.intValue = 1
            }
        }
    }
}
