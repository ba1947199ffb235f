/*
 * Runs a debounced search as the query is typed and shows the matching records in a list, where
 * each row opens its record. A saved query string and a retry counter drive one effect. The effect
 * writes the filtered results, the term they were fetched for and any error message into
 * remembered state. The body reads that state to choose a prompt, an error notice with Retry, a
 * no-results message, a searching message or the result list. The private face row and the shared
 * empty-state box render the avatar rows and the centred messages.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import work.starlings.android.R
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreRules
import work.starlings.android.core.CoreSearchResult
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkTopBar

/**
 * Search screen: a debounced query against the core search, showing only the results
 * the search contracts allow, each opening its record.
 */
@Composable
fun CoreSearchScreen(core: CoreAccess, navigation: CoreNavigation) {
    val colors = Starlings.colors
    // Only the query survives recreation through rememberSaveable; the results and messages start
    // empty again, and the effect refetches them for the restored query.
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf<List<CoreSearchResult>>(emptyList()) }
    // The query the current `results` were fetched for — settled is only set on
    // success, so failures never read as "no results".
    var settled by remember { mutableStateOf<String?>(null) }
    // Message of the last failed search, cleared before each new fetch and whenever the query is
    // not searchable.
    var toast by remember { mutableStateOf<String?>(null) }
    // Retry increments this; because it is an effect key, the same query is searched again.
    var attempt by remember { mutableStateOf(0) }

    // A change to either key cancels the running coroutine and starts a new one, so only a query
    // left unchanged for the 250 ms delay reaches the search.
    LaunchedEffect(query, attempt) {
        // A null term clears the page instead of searching, so nothing is fetched for a query the
        // rules reject.
        val term = CoreRules.searchQuery(query)
        if (term == null) {
            results = emptyList()
            toast = null
            settled = ""
            return@LaunchedEffect
        }
        // Debounce so typing doesn't fire a search per keystroke.
        delay(250)
        // Earlier results stay in place during the fetch; only the error is reset here.
        toast = null
        try {
            // Keep only the results the search contracts allow.
            results = CoreRules.allowed(core.search(term), core.searchContracts)
            settled = term
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the results and settled keep their previous values, so older rows can
            // stay visible and the error branch appears only when there are none.
            toast = e.message
        }
    }

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        WorkTopBar(
            stringResource(R.string.core_search_field),
            stringResource(R.string.back),
            navigation.back,
        )
        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            StarlingsField(
                value = query,
                onValueChange = { query = it },
                label = stringResource(R.string.core_search_field),
            )
        }
        when {
            // Order matters: the error check comes before no-results, so a failed first search is
            // never shown as an empty match.
            query.trim().isEmpty() -> CoreEmptyState(stringResource(R.string.core_search))
            // No result rows yet and a message to show: render it as the page result, with
            // Retry — never blur it into the "no results" wording.
            results.isEmpty() && toast != null -> Column(Modifier.padding(top = 8.dp)) {
                WorkSection(title = { Text(stringResource(R.string.core_search_field)) }) {
                    WorkErrorNotice(
                        message = toast!!,
                        retryLabel = stringResource(R.string.core_retry),
                        onRetry = { attempt += 1 },
                    )
                }
            }
            // For example, typing "ab " and receiving an empty allowed list sets settled to the
            // term; if that term is "ab", this matches the trimmed query and shows the no-results
            // text for "ab".
            results.isEmpty() && settled == query.trim() ->
                CoreEmptyState(stringResource(R.string.core_no_results, query.trim()))
            // Empty results without a matching settled term mean a fetch is still pending or
            // debouncing.
            results.isEmpty() -> CoreEmptyState(stringResource(R.string.core_searching))
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp, top = 8.dp)) {
                // Each hit shows as a faced identity row when its entity shows an avatar,
                // with the contract icon otherwise, and opens its record.
                itemsIndexed(results, key = { _, hit -> "${hit.entity}/${hit.id}" }) { index, hit ->
                    val contract = core.contract(hit.entity)
                    // Opening pushes a record door carrying the hit's entity, id and name.
                    val open = { navigation.push(CoreDoor.Record(hit.entity, hit.id, hit.name)) }
                    // Card-grouped: a divider between rows inside one panel, shaped by the
                    // row's position in the list.
                    Column(
                        Modifier
                            .padding(horizontal = 16.dp)
                            .background(
                                colors.panel,
                                work.starlings.android.core.ui.panelShape(index, results.size),
                            ),
                    ) {
                        // Only rows after the first get a divider, so n rows show n − 1 dividers
                        // inside the shared panel.
                        if (index > 0)
                            work.starlings.android.ui.WorkDivider()
                        // Secondary lines: the contract's singular label and the hit's
                        // description, non-empty ones only; at most two are shown.
                        val lines = listOfNotNull(contract?.singularLabel, hit.description)
                            .filter { it.isNotEmpty() }
                        val identity = work.starlings.android.core.CoreFields.identity(hit.entity)
                        if (identity.showsAvatar) {
                            // The image URL is passed only when secureImage accepts it; otherwise
                            // the avatar gets null, and a missing contract icon falls back to an
                            // empty symbol.
                            CoreSearchFaceRow(
                                url = hit.imageUrl?.takeIf(work.starlings.android.core.CoreFields::secureImage),
                                name = hit.name,
                                entity = hit.entity,
                                symbol = contract?.icon ?: "",
                                lines = lines.take(2),
                                onOpen = open,
                            )
                        } else {
                            // Without an avatar, up to two lines are joined with a newline into
                            // one multiline subtitle.
                            work.starlings.android.ui.WorkSidebarRow(
                                icon = coreIcon(contract?.icon ?: ""),
                                title = hit.name,
                                subtitle = lines.take(2).joinToString("\n"),
                                onClick = open,
                                subtitleMultiline = true,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A search row with the entity's avatar, its name and the secondary lines below it. */
@Composable
private fun CoreSearchFaceRow(
    url: String?,
    name: String,
    entity: String,
    symbol: String,
    lines: List<String>,
    onOpen: () -> Unit,
) {
    val colors = Starlings.colors
    // Clickable comes before padding, so the padded area is also part of the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoreAvatar(url = url, name = name, entity = entity, symbol = symbol)
        // Weight gives the text column the width left over after the avatar and the 12 dp spacing.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                name,
                color = colors.primary,
                style = StarlingsType.body.copy(fontWeight = FontWeight.Medium),
            )
            for (line in lines) {
                // Each secondary line is capped at one line, so the row height depends only on the
                // number of lines passed in.
                Text(line, color = colors.secondary, maxLines = 1, style = StarlingsType.caption)
            }
        }
    }
}

/**
 * Centred secondary text 48 dp below the field, shared by the prompt, searching and no-results
 * states.
 */
@Composable
fun CoreEmptyState(text: String) =
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 48.dp, start = 32.dp, end = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Starlings.colors.secondary, style = StarlingsType.body)
    }
