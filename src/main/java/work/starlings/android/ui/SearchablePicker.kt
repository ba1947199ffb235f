package work.starlings.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * A row showing a label and the current choice; tapping it opens a dialog
 * with a search field and a filterable list of options.
 */

@Composable
fun SearchablePickerRow(
    label: String,
    placeholder: String = "",
    options: List<PickerOption> = emptyList(),
    /** The selected id, or "" for the placeholder. */
    selection: String = "",
    onPick: (String) -> Unit = {},
    emptyMessage: String = "",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    /** Optional live search run with the typed query; when null, filtering
     * happens only over the given options. */
    search: (suspend (String) -> List<PickerOption>)? = null,
    searchPrompt: String = placeholder,
    // Other names callers give the same parameters; each defaults to the one before it.
    /** Shown for the current choice instead of its option's title. */
    value: String? = null,
    selected: String = selection,
    selectedId: String = selected,
    onSelect: (String) -> Unit = onPick,
    onSelected: (String) -> Unit = onSelect,
    noneLabel: String = emptyMessage,
    onSearch: (suspend (String) -> List<PickerOption>)? = search,
    searchPlaceholder: String = searchPrompt,
) {
    val colors = Starlings.colors
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var remoteOptions by remember { mutableStateOf<List<PickerOption>?>(null) }
    var remoteLoading by remember { mutableStateOf(false) }
    // The last picked option, so a choice taken from search results still shows
    // its title when it isn't among the given options.
    var detached by remember { mutableStateOf<PickerOption?>(null) }
    // The given options win over the remembered pick. A selection found in neither shows its raw
    // id, and an empty selection shows the placeholder.
    val current = options.firstOrNull { it.id == selectedId } ?: detached?.takeIf { it.id == selectedId }
    val shown = value?.ifEmpty { null } ?: current?.visibleTitle ?: selectedId.ifEmpty { placeholder }

    // Debounced live search: a stale slow response must not overwrite a newer
    // one — LaunchedEffect cancels the sleep-plus-request coroutine the moment
    // the query changes again.
    if (onSearch != null) {
        LaunchedEffect(query, open) {
            // Closing the dialog or clearing the query drops earlier results, so reopening never
            // shows a list fetched for an older query.
            if (!open || query.isBlank()) {
                remoteOptions = null
                remoteLoading = false
                return@LaunchedEffect
            }
            remoteLoading = true
            try {
                delay(250)
                // If search throws, remoteOptions keeps whatever it held before.
                remoteOptions = onSearch(query)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Earlier results stay in place.
            } finally {
                // The finally block clears the spinner when search throws or the coroutine is
                // cancelled, as well as on success.
                remoteLoading = false
            }
        }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button) {
                // Each opening starts from an empty query, so the dialog first lists the given
                // options.
                query = ""
                open = true
            }
            .clearAndSetSemantics {
                role = Role.Button
                // The chevron icon is decorative — the row announces both what
                // the field is and what is currently chosen.
                contentDescription = "$label, $shown"
            }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, style = StarlingsType.body, color = colors.primary)
        Spacer(modifier = Modifier.width(12.dp))
        // The fixed 12dp gap keeps label and value apart. The weighted spacer pushes the value and
        // chevron to the trailing edge.
        Spacer(modifier = Modifier.weight(1f))
        Text(text = shown, style = StarlingsType.body, color = colors.secondary, maxLines = 1)
        Icon(
            imageVector = Icons.Filled.UnfoldMore,
            contentDescription = null,
            tint = colors.secondary,
            modifier = Modifier.size(18.dp),
        )
    }
    if (open) {
        Dialog(onDismissRequest = { open = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .background(colors.elevated, RoundedCornerShape(18.dp))
                    .padding(vertical = 12.dp),
            ) {
                Text(
                    text = label,
                    style = StarlingsType.headline,
                    color = colors.primary,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
                Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    StarlingsField(value = query, onValueChange = { query = it }, placeholder = searchPlaceholder)
                }
                // While a query is typed, search results replace the given
                // options; either list is then filtered locally.
                val base = if (query.isBlank()) options else remoteOptions ?: options
                val filtered = base.filter { it.matches(query) }
                // While loading, the empty message is held back so it does not flash before
                // results land. The list below still renders the current filter.
                if (remoteLoading) {
                    WorkPlaceholderRows()
                } else if (filtered.isEmpty()) {
                    Text(
                        text = noneLabel,
                        style = StarlingsType.footnote,
                        color = colors.secondary,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    )
                }
                LazyColumn {
                    // Keys are option ids, and LazyColumn throws on duplicate keys, so ids within
                    // one list must be unique.
                    items(filtered, key = { it.id }) { option ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The option is remembered before onPick so that its title can
                                    // still be shown once the caller sets a selection taken from
                                    // search results outside the given options.
                                    detached = option
                                    onSelected(option.id)
                                    open = false
                                }
                                .padding(horizontal = 16.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            PickerOptionLabel(option = option, compact = false)
                            Spacer(Modifier.weight(1f))
                            // Decorative selected tick.
                            if (option.id == selectedId) {
                                Icon(Icons.Filled.Check, null, tint = colors.accent, modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** An option's title over its subtitle and detail; [compact] keeps it to the title's one line. */
@Composable
fun PickerOptionLabel(option: PickerOption, compact: Boolean) {
    val colors = Starlings.colors
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = option.visibleTitle,
            style = StarlingsType.body,
            color = colors.primary,
            maxLines = if (compact) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
        val more = listOfNotNull(option.subtitle, option.detail).filter { it.isNotEmpty() }
        if (!compact && more.isNotEmpty()) {
            Text(text = more.joinToString(" \u00b7 "), style = StarlingsType.footnote, color = colors.secondary, maxLines = 1)
        }
    }
}
