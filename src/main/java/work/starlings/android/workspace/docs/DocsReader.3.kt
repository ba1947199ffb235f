package work.starlings.android.workspace.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.CallSplit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.Card
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.SubPageHeader

/**
 * Header for an open document: back arrow, title and a More button.
 */
@Composable
private fun ReaderCrumb(
    title: String,
    onBack: () -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SubPageHeader(
        title = title,
        leading = {
            IconButton(
                onClick = onBack,
                colors = IconButtonDefaults.iconButtonColors(contentColor = Starlings.colors.text),
            ) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.docs_title))
            }
        },
        trailing = {
            IconButton(
                onClick = onMore,
                colors = IconButtonDefaults.iconButtonColors(contentColor = Starlings.colors.text),
            ) {
                Icon(Icons.Outlined.MoreVert, stringResource(R.string.common_more))
            }
        },
        modifier = modifier,
    )
}

/**
 * The document was changed elsewhere: shows both versions, one above the other, and lets the user choose
 * which survives. [choose] gets true to keep mine, false to use theirs.
 */
@Composable
private fun ConflictView(
    mine: String,
    theirs: DocsDocumentDetail,
    choose: (useMine: Boolean) -> Unit,
) {
    val colors = Starlings.colors
    Column(Modifier.fillMaxSize().padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Outlined.CallSplit, null, modifier = Modifier.size(18.dp), tint = colors.primary)
                Text(stringResource(R.string.docs_changed_elsewhere), style = StarlingsType.headline, color = colors.primary)
            }
            // A null updatedBy falls back to the generic "someone" string. Their version number
            // fills the second placeholder.
            Text(
                stringResource(R.string.docs_changed_elsewhere_detail, theirs.updatedBy ?: stringResource(R.string.docs_someone), theirs.version),
                style = StarlingsType.footnote,
                color = colors.secondary,
            )
        }

        // Two stacked panels, each scrolling on its own.
        Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            // Both panels and the box holding them use weight(1f), so the two bodies split the
            // height left over after the header and the button row equally. A long body then
            // scrolls inside its own panel and never pushes the other panel or the buttons off
            // screen.
            ConflictColumn(stringResource(R.string.docs_mine), mine, Modifier.weight(1f))
            HorizontalDivider(thickness = 1.dp, color = colors.border)
            // A null body from the other side becomes an empty string here, so ConflictColumn
            // shows the empty placeholder for it.
            ConflictColumn(stringResource(R.string.docs_theirs, theirs.version), theirs.bodyMd.orEmpty(), Modifier.weight(1f))
        }

        HorizontalDivider(thickness = 1.dp, color = colors.border)
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // false keeps their version and true keeps mine. Keep mine is the filled, primary
            // button.
            BorderedButton(stringResource(R.string.docs_use_theirs), onClick = { choose(false) }, compact = true)
            FilledButton(stringResource(R.string.docs_keep_mine), onClick = { choose(true) }, compact = true)
        }
    }
}

@Composable
private fun ConflictColumn(label: String, body: String, modifier: Modifier) {
    val colors = Starlings.colors
    // Each panel remembers its own scroll state, so the two offsets stay independent across
    // recomposition.
    val scroll = rememberScrollState()

    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Kotlin's uppercase() ignores the device locale, so labels uppercase the same everywhere.
        Text(
            label.uppercase(),
            style = StarlingsType.caption1.copy(fontWeight = FontWeight.SemiBold),
            color = colors.secondary,
        )
        // weight(1f) gives the card all height under the label. This needs the caller's modifier
        // to give the column a bounded height.
        Card(modifier = Modifier.fillMaxWidth().weight(1f), radius = Starlings.radius.sm) {
            // Shown in the mono face and kept selectable.
            SelectionContainer {
                Text(
                    text = body.ifEmpty { stringResource(R.string.docs_empty) },
                    style = StarlingsType.footnote.copy(fontFamily = FontFamily.Monospace),
                    color = colors.text,
                    modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(Starlings.spacing.md),
                )
            }
        }
    }
}
