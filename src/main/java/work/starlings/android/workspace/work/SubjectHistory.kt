package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import work.starlings.contracts.CrmInteraction

/** One icon per interaction type; unknown types get the edit icon. */
fun interactionIcon(type: String): ImageVector = when (type) {
    "call" -> Icons.Filled.Phone
    "email" -> Icons.Filled.Email
    "meeting" -> Icons.Filled.Videocam
    "web" -> Icons.Filled.Language
    else -> Icons.Filled.Edit
}

/** Timeline of a subject's interactions and events, loaded again whenever the subject changes. */
@Composable
fun SubjectHistoryPane(state: SubjectHistoryState, onOpen: (CrmInteraction) -> Unit) {
    val resources = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    // The filter resets to ALL when another subject is shown.
    var filter by remember(state.subject.id) { mutableStateOf(InteractionFilter.ALL) }
    // Keyed on the subject id, so the load runs once per subject rather than on every
    // recomposition; switching subjects cancels the previous load's coroutine and starts a new
    // one.
    LaunchedEffect(state.subject.id) { state.load() }
    // Grouping is recomputed on each recomposition from the current interactions, events and
    // filter, with today's date read again each time as the reference day.
    val groups = HistoryTimeline.groups(state.interactions, state.events, filter, LocalDate.now())
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
    }
}
