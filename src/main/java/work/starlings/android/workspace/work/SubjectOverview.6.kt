package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.FormSubmission

/** The structured answers of a form submission, grouped by section. */
@Composable
private fun SubmissionAnswers(submission: FormSubmission) {
    val colors = Starlings.colors

    // One selection container spans every text below, so a selection can run across the label,
    // titles and answers together instead of stopping at each text.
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
            // take(10) yields the first ten characters, or the whole string when it is shorter, so
            // a short or malformed timestamp still renders without an exception.
            val whenLabel = stringResource(
                R.string.work_sent_on,
                day ?: submission.submittedAt.take(10),
            )
            Text(
                text = whenLabel,
                color = colors.secondary,
                style = StarlingsType.footnote,
            )

            // Sections render in list order; an empty list leaves only the sent-on label.
            for (section in submission.sections) {
                // Spacing of 6dp inside a section against 12dp between sections keeps each
                // section's answers visually grouped.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = section.title,
                        color = colors.secondary,
                        style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // A section with no answers still shows its title.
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
