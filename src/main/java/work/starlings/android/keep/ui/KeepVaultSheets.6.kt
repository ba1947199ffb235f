package work.starlings.android.keep.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.keep.KeepAuditEvent
import work.starlings.android.keep.KeepSession
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSheet

/**
 * A vault's activity trail: who did what. Failures while loading are ignored and shown as an empty trail.
 */
@Composable
fun KeepActivitySheet(session: KeepSession, vaultId: String, onDismiss: () -> Unit) {
    val c = Starlings.colors
    // Null means still loading, which is kept apart from an empty list so placeholders and the
    // empty note are never confused.
    val events = remember { mutableStateOf<List<KeepAuditEvent>?>(null) }
    // Keyed on vaultId, so a new vault restarts the load.
    LaunchedEffect(vaultId) {
        // A null result from attempt becomes an empty list, so the sheet always leaves the
        // placeholder state and shows the empty note instead.
        events.value = attempt({}) { work.starlings.android.keep.keepActivityEvents(session, vaultId) } ?: emptyList()
    }
    WorkSheet(stringResource(R.string.keep_activity), stringResource(R.string.done), onDismiss) {
        ListSection(null, Modifier.padding(horizontal = 16.dp)) {
            // Read once into a local so the null and empty checks smart-cast, and the divider test
            // uses the same list that is drawn.
            val evts = events.value
            when {
                evts == null -> WorkPlaceholderRows()
                evts.isEmpty() -> WorkNote(stringResource(R.string.keep_nothing_yet))
                else -> evts.forEachIndexed { i, e ->
                    ListRow(showDivider = i < evts.lastIndex) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(e.kind, color = c.primary, style = StarlingsType.footnote.copy(fontFamily = FontFamily.Monospace))
                            e.itemName?.let { Text(it, color = c.primary, style = StarlingsType.body) }
                        }
                        Text(
                            stringResource(R.string.keep_event_line, e.actor, keepWhen(e.createdAt)),
                            color = c.secondary, style = StarlingsType.footnote,
                        )
                    }
                }
            }
        }
    }
}
