package work.starlings.android.workspace.work

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmContact
import work.starlings.contracts.CrmContactsResponseFacets

// Contacts group of the work screen: its state, its loading effect and its layout.
@Composable
fun ContactsGroup(store: WorkStore, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    val preferences = remember { context.getSharedPreferences("work", Context.MODE_PRIVATE) }
    // Defaults to folded, so no request is made until the user opens the group.
    val folded = remember { mutableStateOf(preferences.getBoolean("fold.browse.contacts", true)) }
    val query = rememberSaveable { mutableStateOf("") }
    val rows = remember { mutableStateOf<List<CrmContact>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(0) }
    val filter = remember { mutableStateOf(ContactFilter.decoded(preferences.getString("meet.workSidebar.filter.contacts", null))) }
    val facets = remember { mutableStateOf<CrmContactsResponseFacets?>(null) }
    val filterSheet = remember { mutableStateOf(false) }
    // Any key change restarts the effect, so a new keystroke cancels the pending delay below.
    LaunchedEffect(folded.value, query.value, page.value, filter.value, store.contactsRevision) {
        // While folded nothing is fetched; unfolding changes a key and triggers the load.
        if (folded.value) return@LaunchedEffect
        // Debounce typed searches before hitting the server.
        if (query.value.isNotBlank()) delay(250)
        try {
            val response = store.client.call(WorkExtraRoutes.contactList(filter.value.query(query.value)))
            rows.value = response.contacts
            hasMore.value = response.hasMore
            // Facets are kept from an earlier response when this one carries none.
            response.facets?.let { facets.value = it }
            error.value = null
            loaded.value = true
        } catch (caught: Exception) {
            // Changing any effect key cancels this run mid-delay or mid-call, so cancellation is
            // rethrown rather than shown as an error for a superseded request.
            if (caught is CancellationException) throw caught
            // Rows from the last success stay on screen beside the error.
            error.value = caught.workMessage()
        }
    }
    WorkSection(
        header = { contactsHeader(resources, preferences, colors, folded, loaded, rows, hasMore, filter, facets, filterSheet) },
        list = { contactsList(resources, folded, query, colors, error, page, loaded, rows, filter, onOpen) },
    )
    if (filterSheet.value) OrganizationFilterSheet(
        store = store,
        filter = filter.value,
        onDismiss = { filterSheet.value = false },
        onSelect = { changeFilter(preferences, filter, it) },
    )
}
