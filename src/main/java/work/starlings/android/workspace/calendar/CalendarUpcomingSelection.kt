/*
 * Lets the user choose which Google calendars and subscribed feeds are shown in the upcoming view,
 * then saves that choice through a CalendarStore. An effect clears the store's error, refreshes
 * sources and seeds local selection state from the store. Until it finishes, a spinner shows and
 * the save button stays hidden. Each row is a CheckRow that toggles one id in a local set. Saving
 * turns unticked feeds into an excluded set and calls onSaved only when the store reports success.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.ListFooter
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.contracts.GoogleCalendarListEntry

@Composable
fun CalendarUpcomingSelection(store: CalendarStore, onSaved: () -> Unit) {
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    // Holds the Google calendars. It stays empty when the store returns none, which hides their
    // section.
    var entries by remember { mutableStateOf<List<GoogleCalendarListEntry>>(emptyList()) }
    // Holds the ids of ticked Google calendars. chosenFeeds below holds the rawIds of ticked
    // subscriptions.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var chosenFeeds by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Keyed on store, so it runs again only for a different store instance. The error is cleared
    // first so an old message is not shown over fresh data. Subscriptions and exclusions are read
    // only after refreshSources returns.
    LaunchedEffect(store) {
        store.errorMessage = null
        store.refreshSources()
        // A null result is treated as no Google calendars.
        entries = store.upcomingGoogleEntries().orEmpty()
        // Initial ticks come from each entry's own selected flag.
        selected = entries.filter { it.selected }.map { it.id }.toSet()
        // Feeds start ticked unless excluded. For example, subscriptions a, b, c with b excluded
        // gives {a, c}. Excluded ids with no matching subscription simply drop out.
        chosenFeeds = store.upcomingSubscriptions.map { it.rawId }.toSet() -
            store.upcomingExcludedSubscriptionIds
        loading = false
    }

    val upcomingSubscriptions = store.upcomingSubscriptions

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        val errorMessage = store.errorMessage
        errorMessage?.let {
            ListSection(null) {
                WorkErrorNotice(it)
            }
        }
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(20.dp)
                    .align(Alignment.CenterHorizontally),
                color = colors.secondary,
                strokeWidth = 2.dp
            )
        }
        if (entries.isNotEmpty()) {
            ListSection(stringResource(R.string.cal_google_calendars)) {
                entries.forEachIndexed { index, entry ->
                    if (index > 0) Divider()
                    CheckRow(
                        title = entry.summary,
                        caption = if (entry.primary) {
                            stringResource(R.string.work_primary)
                        } else {
                            null
                        },
                        checked = entry.id in selected,
                        onToggle = {
                            selected = if (entry.id in selected) selected - entry.id
                            else selected + entry.id
                        }
                    )
                }
            }
        }
        if (upcomingSubscriptions.isNotEmpty()) {
            Column {
                ListSection("Subscribed") {
                    upcomingSubscriptions.forEachIndexed { index, calendar ->
                        if (index > 0) Divider()
                        CheckRow(
                            title = calendar.title,
                            caption = null,
                            checked = calendar.rawId in chosenFeeds,
                            onToggle = {
                                chosenFeeds = if (calendar.rawId in chosenFeeds) {
                                    chosenFeeds - calendar.rawId
                                } else {
                                    chosenFeeds + calendar.rawId
                                }
                            }
                        )
                    }
                }
                ListFooter(stringResource(R.string.cal_upcoming_feeds_footer))
            }
        }
        // Kept hidden while loading, so a save cannot send the empty starting sets.
        if (!loading) {
            // Needs at least one ticked Google calendar when any exist. With no Google calendars,
            // feeds alone can be saved.
            FilledButton(
                text = stringResource(if (saving) R.string.cal_saving else R.string.cal_save),
                onClick = {
                    saving = true
                    scope.launch {
                        // Unticked subscriptions are saved as excluded.
                        val excluded = upcomingSubscriptions.map { it.rawId }.toSet() -
                            chosenFeeds
                        val saved = store.saveUpcoming(
                            if (entries.isEmpty()) null else selected.toList(),
                            excluded
                        )
                        // Cleared whatever the result, so a failed save can be retried. onSaved
                        // runs only when the store returns true.
                        saving = false
                        if (saved) onSaved()
                    }
                },
                enabled = !saving && (entries.isEmpty() || selected.isNotEmpty())
            )
        }
    }
}

/**
 * A full-width tappable row with a title, an optional caption, and a check mark when checked.
 */
@Composable
private fun CheckRow(title: String, caption: String?, checked: Boolean, onToggle: () -> Unit) {
    val colors = Starlings.colors
    val state = stringResource(if (checked) R.string.cal_shown else R.string.cal_hidden)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onToggle)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the children's own semantics, so accessibility
                // services see one node. Its label is the title and caption joined by a comma,
                // with a null caption left out, and its state is the shown or hidden string.
                contentDescription = listOfNotNull(title, caption).joinToString(", ")
                stateDescription = state
                role = Role.Button
            }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight lets the text take the remaining width, pushing the check mark to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = colors.primary, style = StarlingsType.body)
            caption?.let {
                Text(it, color = colors.secondary, style = StarlingsType.caption)
            }
        }
        if (checked) {
            // It has no description because the row's stateDescription already reports the checked
            // state.
            Icon(
                Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.primary
            )
        }
    }
}

/**
 * The 16dp start inset lines up with the rows' horizontal padding.
 */
@Composable
private fun Divider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        thickness = 1.dp,
        color = Starlings.colors.border
    )
}
