package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.DecisionAsk
import work.starlings.contracts.DecisionAskOption

// Sheet that shows a decision question, its context and links, an optional note and the answer options.
@Composable
fun DecisionSheet(
    ask: DecisionAsk,
    onDismiss: () -> Unit,
    onAnswer: (DecisionAskOption, String?) -> Unit,
) {
    val context = LocalContext.current
    val res = context.resources
    val c = Starlings.colors
    // Held across recompositions and cleared after each answer.
    var note by remember { mutableStateOf("") }
    WorkSheet(stringResource(R.string.work_decision), stringResource(R.string.work_close), onDismiss) {
        WorkSection {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(ask.question, color = c.primary, style = StarlingsType.headline)
                Text(
                    res.getString(R.string.work_asked_by, ask.askedBy),
                    color = c.primary, style = StarlingsType.subheadline,
                )
                // Parts that are null are dropped before joining, so an overdue ask with a subject
                // titled "Q3" reads "<overdue> · <default> · Q3", and an empty list gives an empty
                // line.
                val meta = listOfNotNull(
                    if (ask.overdue) res.getString(R.string.work_overdue) else null,
                    defaultByLabel(res, ask),
                    ask.subject?.title,
                ).joinToString(" · ")
                Text(
                    meta,
                    color = if (ask.overdue) c.danger else c.secondary,
                    style = StarlingsType.footnote,
                )
            }
        }
        // A null or empty context shows no section at all.
        ask.context?.takeIf(String::isNotEmpty)?.let { text ->
            WorkSection {
                Text(
                    text,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    color = c.primary, style = StarlingsType.callout,
                )
            }
        }
        if (ask.links.isNotEmpty()) {
            WorkSection(header = { Text(stringResource(R.string.work_settings_section_links)) }) {
                // A divider goes only between rows, never before the first.
                ask.links.forEachIndexed { i, link ->
                    if (i > 0) WorkDivider()
                    // Links without a title show their URL instead.
                    WorkActionRow(link.title ?: link.url, onClick = { openDecisionLink(context, link) }, external = true)
                }
            }
        }
        Box(Modifier.padding(horizontal = 16.dp)) {
            StarlingsField(
                value = note,
                onValueChange = { note = it },
                placeholder = stringResource(R.string.work_note_optional),
                singleLine = false,
                minLines = 4,
            )
        }
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.work_choose_option),
                color = c.secondary, style = StarlingsType.footnote,
            )
            // An option is marked recommended only when its key equals ask.recommendation; if no
            // key matches, no option is marked.
            ask.options.forEach { option ->
                val recommended = option.key == ask.recommendation
                val a11y = if (recommended)
                    res.getString(R.string.work_recommended_option, option.label)
                else option.label
                val buttonLabel = if (recommended) "${option.label} · ${res.getString(R.string.work_recommended)}" else option.label
                // Merging descendants and setting contentDescription makes a screen reader
                // announce the localized recommended phrase rather than the visual label with its
                // " · " separator.
                Box(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                    contentDescription = a11y
                }) {
                    // The answer receives the note as typed, or null when empty, before the field
                    // is cleared and the sheet closed, so the note is never lost by the reset.
                    BorderedButton(
                        label = buttonLabel,
                        onClick = {
                            onAnswer(option, note.takeIf(String::isNotEmpty))
                            note = ""
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
