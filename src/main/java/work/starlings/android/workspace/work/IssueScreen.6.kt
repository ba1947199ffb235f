package work.starlings.android.workspace.work

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddReaction
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Mood
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.SentimentDissatisfied
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.team.MarkdownText

// One comment: an author/date line, the Markdown body and the reaction counts.
@Composable
private fun CommentRow(comment: IssueEntry.Comment) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    val message = comment.comment
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // listOfNotNull drops a missing date and the edited marker, so an unedited comment with no
        // date shows only the author, with no stray separators.
        Text(
            listOfNotNull(
                message.author,
                comment.at?.let(WorkFormat::dateTime),
                if (message.updatedAt != null) resources.getString(R.string.work_edited) else null,
            ).joinToString(" · "),
            color = colors.secondary,
            style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold),
        )
        SelectionContainer {
            MarkdownText(message.body, emptyList(), baseStyle = StarlingsType.callout)
        }
        // A null map is treated as empty, zero counts are dropped, and sorting by name keeps the
        // icon order stable. For example, {"heart": 2, "+1": 0, "eyes": 1} shows eyes 1, then
        // heart 2.
        val reactions = message.reactions.orEmpty()
            .filterValues { it > 0 }
            .toSortedMap()
        // When every count is zero or the map is absent, no clickable row is shown.
        if (reactions.isNotEmpty()) {
            val openReactions = resources.getString(R.string.work_react_on_github)
            Row(
                Modifier
                    .clickable(role = Role.Button) { openUrl(context, message.url) }
                    .clearAndSetSemantics {
                        contentDescription = openReactions
                        role = Role.Button
                    },
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                reactions.forEach { (name, count) ->
                    Icon(
                        imageVector = reactionIcon(name),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = colors.secondary,
                    )
                    Text(count.toString(), color = colors.secondary, style = StarlingsType.caption)
                }
            }
        }
    }
}

/**
 * Names outside this list fall back to the generic reaction icon, so every count still gets an
 * icon.
 */
private fun reactionIcon(name: String): ImageVector = when (name) {
    "+1" -> Icons.Filled.ThumbUp
    "-1" -> Icons.Filled.ThumbDown
    "laugh" -> Icons.Filled.Mood
    "hooray" -> Icons.Filled.Celebration
    "confused" -> Icons.Filled.SentimentDissatisfied
    "heart" -> Icons.Filled.Favorite
    "rocket" -> Icons.Filled.RocketLaunch
    "eyes" -> Icons.Filled.Visibility
    else -> Icons.Filled.AddReaction
}
