/*
 * Shows a footnote-style notice for a project subject whose plan is frozen, with an optional
 * upgrade link. SubjectPlanNotice fetches WorkspacePlanNotice.route through the store's client
 * once per subject id and asks WorkspacePlanNotice.isFrozen about the reply. Only when that yields
 * true does it render WorkspacePlanNoticeRow, which lays out the message and the link.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

@Composable
fun WorkspacePlanNoticeRow(
    message: String,
    offersUpgrade: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val colors = Starlings.colors
    // Merging descendants lets accessibility services read the message and link as one node. Top
    // alignment keeps the link on the first line when the message wraps.
    Row(
        modifier = modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The weight lets the message take all leftover width, so the link keeps its natural size
        // at the row's end.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = colors.secondary,
            style = StarlingsType.footnote
        )
        if (offersUpgrade) {
            val upgrade = stringResource(R.string.plan_upgrade)
            // The link's semantics are cleared and then set to one button with the same upgrade
            // action as a tap, so screen readers expose it as a single control.
            Text(
                text = upgrade,
                modifier = Modifier
                    .clickable(role = Role.Button) { WorkspacePlanNotice.upgrade(context) }
                    .clearAndSetSemantics {
                        contentDescription = upgrade
                        role = Role.Button
                        onClick {
                            WorkspacePlanNotice.upgrade(context)
                            // Returning true reports the accessibility click as handled.
                            true
                        }
                    },
                color = colors.primary,
                style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold)
            )
        }
    }
}

@Composable
fun SubjectPlanNotice(
    store: WorkStore,
    subject: SubjectRef,
) {
    // Non-project subjects render nothing and never start the fetch.
    if (!subject.isProject) return
    val context = LocalContext.current
    // Keyed on subject.id, so switching subjects resets this to false and hides the notice until
    // the new check finishes.
    var frozen by remember(subject.id) { mutableStateOf(false) }
    LaunchedEffect(subject.id) {
        // A failing call becomes null instead of throwing out of the effect, and null still goes
        // to isFrozen.
        val value = runCatching { store.client.call(WorkspacePlanNotice.route) }.getOrNull()
        frozen = WorkspacePlanNotice.isFrozen(subject.id, value)
    }
    if (!frozen) return
    // This one flag picks the message text and whether the link is shown.
    val offersUpgrade = WorkspacePlanNotice.isAdmin(store.subjectState)
    WorkspacePlanNoticeRow(
        message = WorkspacePlanNotice.frozenText(context, store.kindNames, offersUpgrade),
        offersUpgrade = offersUpgrade,
        modifier = Modifier.padding(horizontal = 16.dp).padding(top = 8.dp)
    )
}
