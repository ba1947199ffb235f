package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.AttentionResolveInputAction
import work.starlings.contracts.AttentionSelectionMode

// Body of the question sheet: the prompt and asker, then either the terminal outcome,
// a notice for users other than the recipient, or the option buttons with submit and
// dismiss, followed by the error line if there is one.
@Composable
internal fun ColumnScope.questionSheetContent(
    userEmail: String?,
    request: AttentionRequest,
    palette: StarlingsPalette,
    resources: Resources,
    state: MutableState<QuestionDraft>,
    scope: CoroutineScope,
    store: WorkStore,
    sheetRequest: AttentionRequest,
    errorState: MutableState<String?>,
) {
    WorkSection {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                request.prompt,
                color = palette.primary,
                style = StarlingsType.headline,
            )
            Text(
                resources.getString(R.string.work_asked_by, request.askedBy),
                color = palette.primary,
                style = StarlingsType.subheadline,
            )
            (request.subject?.title ?: request.context)?.let { reference ->
                Text(
                    reference,
                    color = palette.secondary,
                    style = StarlingsType.footnote,
                )
            }
        }
    }

    val draft = questionSheetDraft(state)
    val terminal = draft.terminal
    // A terminal outcome takes precedence, so even the recipient sees the result rather than the
    // buttons.
    if (terminal != null) {
        WorkSection {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    terminalLabel(resources, terminal),
                    color = palette.primary,
                    style = StarlingsType.body,
                )
                // Selected labels are joined with ", "; nothing is shown when the request has no
                // answer.
                request.answer?.let { answer ->
                    Text(
                        answer.optionLabels.joinToString(", "),
                        color = palette.secondary,
                        style = StarlingsType.body,
                    )
                }
            }
        }
    } else if (draft.fresh && userEmail?.lowercase(Locale.ROOT) != request.recipientEmail.lowercase(Locale.ROOT)) {
        // Reached only when the draft is fresh and the signed-in email differs from the
        // recipient's. The comparison ignores case using Locale.ROOT, and a null userEmail never
        // matches, so it always lands here.
        WorkSection {
            questionSheetOutcome(resources, request)
        }
    } else {
        // A draft that is not fresh lands here for any user, so canAnswer, not this branch,
        // decides whether the buttons are enabled.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val canAnswer = draft.canAnswer(userEmail)
            val single = request.selectionMode == AttentionSelectionMode.SINGLE
            request.options.forEach { option ->
                val isSelected = questionSheetDraft(state).selected.contains(option.id)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { selected = isSelected },
                ) {
                    BorderedButton(
                        option.label,
                        {
                            questionOptionSelected(
                                option,
                                single,
                                state,
                                userEmail,
                                scope,
                                errorState,
                                store,
                                sheetRequest,
                            )
                        },
                        Modifier.fillMaxWidth(),
                        canAnswer,
                        if (isSelected) Icons.Filled.Check else null,
                    )
                }
            }

            // Only multiple-selection questions get a submit button. In single mode the option tap
            // handler is told single = true instead.
            if (!single) {
                BorderedButton(
                    stringResource(R.string.work_submit_answer),
                    {
                        resolveQuestionSheet(userEmail, scope, state, errorState, store, sheetRequest, AttentionResolveInputAction.ANSWER)
                    },
                    Modifier.fillMaxWidth(),
                    canAnswer && questionSheetDraft(state).selected.isNotEmpty(),
                )
            }
            // Dismiss is gated on canAnswer alone, with or without a selection.
            BorderedButton(
                stringResource(R.string.work_dismiss),
                {
                    resolveQuestionSheet(userEmail, scope, state, errorState, store, sheetRequest, AttentionResolveInputAction.DISMISS)
                },
                Modifier.fillMaxWidth(),
                canAnswer,
            )
        }
    }

    // The error line follows whichever branch rendered above.
    questionSheetError(errorState)?.let { errorMessage ->
        WorkSection {
            Text(
                errorMessage,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = palette.danger,
                style = StarlingsType.callout,
            )
        }
    }
}
