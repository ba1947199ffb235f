/*
 * Shows lists of records in foldable sections that load their data only while open. The generic
 * group keeps four pieces of state: the fold flag (saved in shared preferences under
 * "fold.browse." plus the group key), the loaded rows, an error message and a retry counter. An
 * effect keyed on the fold flag and the counter runs the caller's read function. The offer and
 * license groups each supply a route call, a mapping from a record to a head line and a second
 * line, and an open action that sets local state to show a detail screen.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import work.starlings.android.R
import work.starlings.android.api.SubjectRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmLicense

@Composable
private fun <T> RecordGroup(
    store: WorkStore,
    key: String,
    title: String,
    read: suspend () -> List<T>,
    rowKey: (T) -> String,
    line: (T) -> Pair<String, String>,
    onOpen: (T) -> Unit,
) {
    val context = LocalContext.current
    val backend = context.resources
    val colors = Starlings.colors
    // The fold state is persisted per group key; groups start folded.
    val prefs = remember { context.getSharedPreferences("work", 0) }
    // The default of true means a group with no saved value starts folded, and each key keeps its
    // own flag.
    var folded by remember { mutableStateOf(prefs.getBoolean("fold.browse.$key", true)) }
    var rows by remember { mutableStateOf<List<T>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableStateOf(0) }

    // Changing either key cancels the running read and starts over. Folding returns at once, so no
    // read runs. Rows are never reset to null, so reopening a group shows the last rows until the
    // new read finishes.
    LaunchedEffect(folded, attempt) {
        if (folded) return@LaunchedEffect
        try {
            // The error is cleared only after a successful read, so during a retry the error
            // notice stays up until the read succeeds.
            rows = read()
            error = null
        } catch (e: Exception) {
            // Cancellation is rethrown so that folding or leaving the screen stops the read
            // without recording an error.
            if (e is CancellationException) throw e
            error = e.workMessage()
        }
    }

    // The toggle lambda is remembered per prefs and key. It flips the flag and then writes the new
    // value, so the saved value always matches what is shown.
    WorkSection(
        title = {
            WorkFoldTitle(
                title,
                folded,
                backend.getString(R.string.work_folded),
                backend.getString(R.string.work_open),
                remember(prefs, key) {
                    { folded = !folded; prefs.edit().putBoolean("fold.browse.$key", folded).apply() }
                },
            )
        },
    ) {
        // An error is checked before rows, so a failed reload hides rows that loaded earlier. Null
        // rows mean nothing has loaded yet and show placeholders, while an empty list shows the
        // no-match note.
        if (!folded) {
            val loaded = rows
            val failure = error
            if (failure != null) {
                WorkErrorNotice(
                    failure,
                    backend.getString(R.string.work_retry),
                    remember { { attempt++ } },
                )
            } else if (loaded == null) {
                WorkPlaceholderRows()
            } else if (loaded.isEmpty()) {
                WorkNote(stringResource(R.string.work_nothing_matches))
            } else {
                loaded.forEachIndexed { index, row ->
                    if (index > 0) WorkDivider()
                    val (head, rest) = line(row)
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) { onOpen(row) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(head, color = colors.primary, maxLines = 1, style = StarlingsType.body)
                        // When a record has no second line, the row shows the head line alone.
                        if (rest.isNotEmpty()) {
                            Text(rest, color = colors.secondary, maxLines = 1, style = StarlingsType.footnote)
                        }
                    }
                }
            }
        }
    }
}

/** Foldable group of offers; a row opens its offer. */
@Composable
fun OffersGroup(store: WorkStore) {
    val backend = LocalContext.current.resources
    var opened by remember { mutableStateOf<String?>(null) }
    // The second line joins the organization name (or, if that is missing, the lead title) with
    // the offer summary when it is non-empty. For example, a record with neither name and an empty
    // summary yields "", so its row has one line.
    RecordGroup(
        store,
        "offers",
        stringResource(R.string.work_offers),
        read = { store.client.call(SubjectRoutes.offers()).offers },
        rowKey = { it.id },
        line = { offer ->
            OverviewText.offerTitle(backend, offer) to listOfNotNull(
                offer.organizationName ?: offer.leadTitle,
                OverviewText.offer(backend, offer).takeIf { it.isNotEmpty() },
            ).joinToString(" · ")
        },
        onOpen = { opened = it.id },
    )
    // Only the id is kept, and OfferScreen receives the store along with it. Dismissing the screen
    // clears the id and closes it.
    opened?.let { OfferScreen(store, it, onDismiss = { opened = null }) {} }
}

/** Foldable group of licenses; a row opens its license. */
@Composable
fun LicensesGroup(store: WorkStore) {
    val backend = LocalContext.current.resources
    // Unlike offers, the whole license is kept and passed straight to LicenseScreen.
    var opened by remember { mutableStateOf<CrmLicense?>(null) }
    RecordGroup(
        store,
        "licenses",
        stringResource(R.string.work_licenses),
        read = { store.client.call(SubjectRoutes.licenses()).licenses },
        rowKey = { it.id },
        // The organization leads, then the lead title, then a generated title.
        line = { license ->
            (license.organizationName ?: license.leadTitle
                ?: OverviewText.licenseTitle(backend, license)) to OverviewText.license(backend, license)
        },
        onOpen = { opened = it },
    )
    opened?.let { license -> LicenseScreen(license, onDismiss = { opened = null }) }
}
