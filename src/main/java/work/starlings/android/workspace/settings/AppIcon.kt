/*
 * Renders the launcher-icon picker in settings. AppIconSection reads the current AppIconChoice,
 * lays out one IconTile per entry in a single row, and keeps the selection and any error in
 * remembered state. Tapping an unselected tile calls AppIconChoice.set, and the highlight moves
 * only if that call returns without a RuntimeException; otherwise a localized failure notice
 * appears below the section. IconTile draws a rounded preview holding a still GatheringDotsView
 * mark above the choice's title, and exposes the whole tile to accessibility as a single button
 * node.
 */
package work.starlings.android.workspace.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import work.starlings.android.R
import work.starlings.android.ui.GatheringDots
import work.starlings.android.ui.GatheringDotsView
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkErrorNotice

// The app-icon picker: one tile per launcher icon choice.
@Composable
internal fun AppIconSection() {
    val context = LocalContext.current
    // The selection is read from AppIconChoice.current once and kept across recompositions; after
    // that it changes only on a successful set.
    var selected by remember { mutableStateOf(AppIconChoice.current(context)) }
    var error by remember { mutableStateOf<String?>(null) }
    // Resolved here because stringResource is composable and cannot be called inside the click
    // lambda.
    val failed = stringResource(R.string.app_icon_failed)
    ListSection(header = stringResource(R.string.app_icon_section)) {
        ListRow {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each tile gets weight 1f, so with N entries every tile takes an equal share of
                // the row width after the 10dp gaps.
                for (choice in AppIconChoice.entries) {
                    IconTile(
                        choice = choice,
                        selected = choice == selected,
                        modifier = Modifier.weight(1f),
                        onChoose = {
                            error = null
                            try {
                                // The error is cleared before this call, so an old message
                                // disappears on a new attempt. Selection is assigned only after
                                // set returns, so a thrown RuntimeException leaves the previous
                                // tile highlighted.
                                AppIconChoice.set(context, choice)
                                selected = choice
                            } catch (e: RuntimeException) {
                                error = failed
                            }
                        }
                    )
                }
            }
            SectionNote(stringResource(R.string.app_icon_footer))
        }
        // The notice is shown only while error is non-null.
        error?.let { WorkErrorNotice(it) }
    }
}

@Composable
private fun IconTile(
    choice: AppIconChoice,
    selected: Boolean,
    modifier: Modifier,
    onChoose: () -> Unit
) {
    val colors = Starlings.colors
    val shape = RoundedCornerShape(12.dp)
    val detail = stringResource(choice.detail)
    // The resolved detail string is formatted into the app_icon_label template.
    val label = stringResource(R.string.app_icon_label, detail)
    val selectedText = stringResource(R.string.app_icon_selected)
    Column(
        modifier = modifier
            .background(
                if (selected) colors.elevated else Color.Transparent,
                shape
            )
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) colors.accent else colors.border,
                shape
            )
            .clickable(enabled = !selected, role = Role.Button, onClick = onChoose)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the children's semantics, such as the title text. The
                // tile is therefore announced once by this label, with the selected text appended
                // when it is chosen.
                contentDescription = if (selected) "$label, $selectedText" else label
                role = Role.Button
                this.selected = selected
                // The click action is offered only when the tile is unselected, which matches
                // clickable(enabled = !selected). Returning true reports the action as handled.
                if (!selected) onClick { onChoose(); true }
            }
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Launcher-style rounded square with the icon's mark in the middle.
        val radius = 0.2237f * 78.dp
        // The corner radius scales with the tile size: 0.2237 × 78dp ≈ 17.4dp.
        Box(
            modifier = Modifier
                .size(78.dp)
                .background(choice.background, RoundedCornerShape(radius)),
            contentAlignment = Alignment.Center
        ) {
            // The mark is 0.49 × 78dp ≈ 38.2dp and is centered in the box.
            GatheringDotsView(
                size = 78.dp * 0.49f,
                color = choice.mark,
                motion = GatheringDots.Motion.STILL // a static glyph
            )
        }
        // The title wraps to at most two lines.
        Text(
            stringResource(choice.title),
            color = colors.primary,
            maxLines = 2,
            style = StarlingsType.caption.copy(fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        )
    }
}
