package work.starlings.android.workspace.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.MarkdownText
import work.starlings.android.ui.SmallChip
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

// Draws one annotation's author, timestamp and body.
@Composable
private fun CommentView(annotation: DocsAnnotation, modifier: Modifier = Modifier) {
    val colors = Starlings.colors
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(annotation.who, color = colors.primary, style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold))
            // The chip appears only when authorKind equals "agent" exactly; the comparison is
            // case-sensitive, so any other value shows the name alone.
            if (annotation.authorKind == "agent") {
                SmallChip(stringResource(R.string.docs_agent))
            }
            // When updatedLabel returns null, no timestamp Text is added, and the row holds only
            // the name and any chip.
            DocsRules.updatedLabel(annotation.createdAt)?.let { time ->
                Text(time, color = colors.secondary, style = StarlingsType.caption)
            }
        }
        // The body goes through MarkdownText rather than Text, so its markup is rendered.
        MarkdownText(annotation.bodyMd, style = StarlingsType.footnote)
    }
}
