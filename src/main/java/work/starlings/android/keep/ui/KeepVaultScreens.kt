/*
 * Holds the Keep navigation pages: the vault list, a project's vault, one vault's items and one
 * opened item, all drawn in one shared page frame. Each page keeps its loaded data in remembered
 * state and reloads by bumping a counter that keys its LaunchedEffect. A failed load keeps
 * whatever was already shown. Searches filter the loaded list on the client, matching names
 * without regard to case. Secrets leave the item screen only through copySecret, and each copy
 * first calls session.touch.
 */
package work.starlings.android.keep.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.keep.KeepItemBody
import work.starlings.android.keep.KeepItemKind
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepTOTP
import work.starlings.android.keep.KeepVaultDetail
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.ui.toast

/**
 * The vault list: every vault this person holds a key to, searchable, with the Keep menu (a new
 * vault, settings, Core, lock).
 */
@Composable
fun KeepVaultsScreen(session: KeepSession, onBack: () -> Unit, push: (KeepPage) -> Unit) {
    // Used by the Open in Core menu action to hand the Core web origin to the system.
    val uriHandler = LocalUriHandler.current
    var query by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    // Asks the session to load vaults each time this screen's session changes; the list below
    // reads the session's vault state directly.
    LaunchedEffect(session) { session.loadVaults() }

    // The blank check uses the raw query, but matching trims it and ignores case, so " ops " finds
    // "DevOps". A whitespace-only query shows every vault.
    val shown = session.vaults.filter { query.isBlank() || it.name.contains(query.trim(), true) }
    KeepPageFrame(
        title = stringResource(R.string.keep_title),
        onBack = onBack,
        menu = listOf(
            WorkRowAction(stringResource(R.string.keep_new_vault), run = { creating = true }),
            WorkRowAction(stringResource(R.string.keep_settings), run = { push(KeepPage.Settings) }),
            WorkRowAction(stringResource(R.string.keep_open_in_core), run = { session.me?.let { uriHandler.openUri(it.coreWebOrigin) } }),
            WorkRowAction(stringResource(R.string.keep_lock), section = true, run = { session.lock() }),
        ),
    ) {
        // Typing only recomposes the page; the search sends no request.
        StarlingsField(query, { query = it }, stringResource(R.string.keep_vaults_search))
        WorkSection(null) {
            val error = session.vaultsError
            when {
                // Not loaded and no error means the load is still running, so placeholder rows are
                // shown.
                !session.vaultsLoaded && error == null -> keepVaultPlaceholderSection()
                // Not loaded but an error is set, so the failure message replaces the list.
                !session.vaultsLoaded -> WorkErrorNotice(error.orEmpty())
                // Also covers a search that matches nothing, not only an account with no vaults.
                shown.isEmpty() -> WorkNote(stringResource(R.string.keep_no_vaults))
                else -> shown.forEachIndexed { index, vault ->
                    WorkSidebarRow(
                        icon = vaultIcon(vault.icon),
                        title = vault.name,
                        detail = pluralStringResource(R.plurals.keep_items_count, vault.itemCount, vault.itemCount) + " · " +
                            pluralStringResource(R.plurals.keep_members_count, vault.memberCount, vault.memberCount),
                        onClick = { push(KeepPage.Vault(vault.id)) },
                        hasBottomDivider = index < shown.lastIndex,
                    )
                }
            }
        }
    }
    // The new vault sheet stays open until it is dismissed or creates a vault; creating one closes
    // it and opens the new vault's page.
    if (creating) {
        KeepNewVaultSheet(session, onDismiss = { creating = false }) { created ->
            creating = false
            push(KeepPage.Vault(created.id))
        }
    }
}

/** A project's vault, found by the project or made for it the first time it is opened. */
@Composable
fun KeepProjectVault(session: KeepSession, project: KeepLanding.Project, onBack: () -> Unit, push: (KeepPage) -> Unit) {
    // Kept as a state holder rather than a delegated var, so keepProjectVaultAttemptAction can
    // receive it and bump it to trigger a retry.
    val attempt = remember { mutableStateOf(0) }
    // Keyed on the project, so switching projects starts again from whatever vault the session
    // already knows for it. A null value means ensureVault must run.
    var vaultId by remember(project) { mutableStateOf(session.vault(project.projectId)?.id) }
    var error by remember { mutableStateOf<String?>(null) }
    // Reruns when the project changes or the retry counter moves. A retry that bumps attempt from
    // 0 to 1 launches the effect again.
    LaunchedEffect(project, attempt.value) {
        // A known vault needs no ensureVault call; this also stops a retry from running after the
        // vault has been found.
        if (vaultId != null) return@LaunchedEffect
        // Clears the last failure so the opening note shows again while the retry runs.
        error = null
        try {
            // Finds the project's vault or creates it under the project's name; the returned id
            // switches this composable to the vault screen.
            vaultId = session.ensureVault(project.projectId, project.name)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        }
    }
    // Once an id is known, the vault screen takes over, and the early return skips the opening
    // frame below.
    vaultId?.let {
        KeepVaultScreen(session, it, pop = onBack, push = push)
        return
    }
    // The frame is titled with the project name while the vault is being found or made.
    KeepPageFrame(project.name, onBack) {
        val failure = error
        WorkSection(null) {
            if (failure == null) WorkNote(stringResource(R.string.keep_opening_vault))
            else WorkErrorNotice(failure, stringResource(R.string.keep_try_again)) { keepProjectVaultAttemptAction(attempt) }
        }
    }
}

/** One vault: its items, searchable; new items, the vault's settings and its activity. */
@Composable
fun KeepVaultScreen(session: KeepSession, vaultId: String, pop: () -> Unit, push: (KeepPage) -> Unit) {
    // Keyed on vaultId, so opening another vault starts from the loading state instead of showing
    // the old vault's items.
    var vault by remember(vaultId) { mutableStateOf<KeepVaultDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping this counter is the only way to reload; the effect below is keyed on it.
    var reloads by remember { mutableStateOf(0) }
    var sheet by remember { mutableStateOf<VaultSheet?>(null) }
    var query by remember { mutableStateOf("") }
    // Fetches the vault whenever the id changes or a reload is asked for.
    LaunchedEffect(vaultId, reloads) {
        // When attempt yields null, the elvis keeps the vault already on screen, so a failed
        // reload leaves the last good list in place.
        vault = attempt({ error = it }) { session.client.vault(vaultId) } ?: vault
    }
    // Passed to the editor and the members sheet so that their changes refresh this list.
    val reload = { reloads += 1 }

    val current = vault
    // The add button and menu stay hidden until the vault has loaded, since both need its detail.
    KeepPageFrame(
        title = current?.name ?: stringResource(R.string.keep_vault),
        onBack = pop,
        add = if (current != null) ({ sheet = VaultSheet.NEW_ITEM }) else null,
        menu = if (current == null) emptyList() else listOf(
            WorkRowAction(stringResource(R.string.keep_vault_settings), run = { sheet = VaultSheet.MEMBERS }),
            WorkRowAction(stringResource(R.string.keep_activity), run = { sheet = VaultSheet.ACTIVITY }),
        ),
    ) {
        StarlingsField(query, { query = it }, stringResource(R.string.keep_items_search))
        WorkSection(null) {
            // Same search rule as the vault list: a blank raw query shows every item, and
            // otherwise the trimmed query must appear in the name, ignoring case.
            val items = current?.items.orEmpty().filter { query.isBlank() || it.name.contains(query.trim(), true) }
            when {
                // The error replaces the list only when nothing has loaded; after a first
                // successful load, a failed reload still shows the earlier items.
                current == null && error != null -> WorkErrorNotice(error.orEmpty(), stringResource(R.string.keep_try_again)) { reload() }
                current == null -> keepVaultPlaceholderSection()
                items.isEmpty() -> WorkNote(stringResource(R.string.keep_nothing_here))
                else -> items.forEachIndexed { index, item ->
                    WorkSidebarRow(
                        icon = kindIcon(item.kind),
                        title = item.name,
                        detail = item.kind.label,
                        onClick = { push(KeepPage.Item(vaultId, item.id)) },
                        hasBottomDivider = index < items.lastIndex,
                    )
                }
            }
        }
    }

    // Sheets need the loaded vault, so none is drawn before it arrives.
    if (current == null) return
    when (sheet) {
        // A null item with an empty KeepItemBody opens the editor for a new entry; saving closes
        // it and reloads the list.
        VaultSheet.NEW_ITEM -> KeepItemEditor(session, current, null, KeepItemBody(), onDismiss = { sheet = null }) {
            sheet = null
            reload()
        }
        // Member changes reload the vault. The final callback closes the sheet and leaves this
        // page.
        VaultSheet.MEMBERS -> KeepMembersSheet(session, current, onDismiss = { sheet = null }, onChanged = reload) {
            sheet = null
            pop()
        }
        VaultSheet.ACTIVITY -> KeepActivitySheet(session, vaultId) { sheet = null }
        null -> Unit
    }
}

/**
 * One item, opened in memory: its fields with copy, the password shown on request, the current
 * one-time code; edit and delete.
 */
@Composable
fun KeepItemScreen(session: KeepSession, vaultId: String, itemId: String, pop: () -> Unit) {
    // Needed for copySecret and for string lookups inside click handlers, which run outside
    // composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var vault by remember(vaultId) { mutableStateOf<KeepVaultDetail?>(null) }
    // Keyed on itemId, so another item never shows the previous item's opened fields.
    var body by remember(itemId) { mutableStateOf<KeepItemBody?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Null means the secret is masked. It holds the shown plaintext while revealed, and it is a
    // state holder so the disposable effect can reach it.
    val shownPassword = remember { mutableStateOf<String?>(null) }
    var reloads by remember { mutableStateOf(0) }
    var editing by remember { mutableStateOf(false) }
    var confirmingDelete by remember { mutableStateOf(false) }
    // Refetches the whole vault and reopens the item whenever the vault, the item or the reload
    // counter changes.
    LaunchedEffect(vaultId, itemId, reloads) {
        attempt({ error.value = it }) {
            val fresh = session.client.vault(vaultId)
            // If the item is not in the fresh vault, the lambda returns early and the body and
            // vault on screen are left as they were.
            val summary = fresh.items.firstOrNull { it.id == itemId } ?: return@attempt
            body = session.open(summary, fresh)
            // A password revealed before a reload is swapped for the reopened one, so after an
            // edit the screen shows the saved value and not the old one.
            if (shownPassword.value != null) shownPassword.value = body?.password
            vault = fresh
        }
    }
    // The revealed password goes when the item leaves the screen.
    DisposableEffect(itemId) { KeepItemBodyDisposable(shownPassword) }
    // Read here during composition, because the copy lambda below runs on a click, where
    // stringResource cannot be called.
    val copied = stringResource(R.string.keep_copied)
    // The label argument is the row's label and the value is what goes to the clipboard, so a
    // hidden password still copies its real text.
    val copy = { label: String, value: String ->
        session.touch()
        copySecret(context, label, value)
        toast(copied)
    }

    // Taken from the loaded vault, so the title and menu appear only once the vault is known.
    val item = vault?.items?.firstOrNull { it.id == itemId }
    val opened = body
    KeepPageFrame(
        title = item?.name.orEmpty(),
        onBack = pop,
        menu = if (item == null) emptyList() else listOf(
            WorkRowAction(stringResource(R.string.keep_edit), run = { editing = true }),
            WorkRowAction(stringResource(R.string.keep_delete), danger = true, section = true, run = { confirmingDelete = true }),
        ),
    ) {
        WorkSection(null) {
            // Before the item opens, the section shows the load error if there is one, or else
            // placeholder rows.
            if (opened == null) {
                val failure = error.value
                if (failure != null) WorkErrorNotice(failure) else keepVaultPlaceholderSection()
                return@WorkSection
            }
            // Each field row is drawn only when its value is non-empty, and each is followed by a
            // divider.
            if (opened.username.isNotEmpty()) {
                KeepCopyRow(stringResource(R.string.keep_username), opened.username) { copy(it, opened.username) }
                WorkDivider()
            }
            if (opened.password.isNotEmpty()) {
                // API key items label the secret Key; every other kind labels it Password.
                val label = stringResource(if (item?.kind == KeepItemKind.API_KEY) R.string.keep_key else R.string.keep_password)
                val shown = shownPassword.value
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A fixed eight-dot mask hides the password's length; copying always takes
                    // opened.password, whether or not it is shown.
                    Box(Modifier.weight(1f)) { KeepCopyRow(label, shown ?: "••••••••") { copy(it, opened.password) } }
                    // Toggles between revealing the opened password and masking it again.
                    WorkIconButton(
                        if (shown == null) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
                        stringResource(if (shown == null) R.string.keep_show else R.string.keep_hide),
                        { shownPassword.value = if (shown == null) opened.password else null },
                    )
                }
                WorkDivider()
            }
            if (opened.url.isNotEmpty()) {
                KeepCopyRow(stringResource(R.string.keep_url), opened.url) { copy(it, opened.url) }
                WorkDivider()
            }
            // The code row appears only when KeepTOTP.parse accepts the stored value; an empty or
            // unparsable value shows nothing.
            KeepTOTP.parse(opened.totp)?.let { totp ->
                KeepCodeRow(totp) {
                    session.touch()
                    // Resources are read with context.getString because this runs in a click
                    // handler, outside composition.
                    copySecret(context, context.getString(R.string.keep_one_time_code), it)
                    toast(context.getString(R.string.keep_code_copied))
                }
                WorkDivider()
            }
            // Notes can be selected rather than copied with a tap, since they may hold several
            // lines.
            if (opened.notes.isNotEmpty()) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.keep_notes), color = Starlings.colors.secondary, style = StarlingsType.footnote)
                    SelectionContainer { Text(opened.notes, color = Starlings.colors.primary, style = StarlingsType.body) }
                }
            }
        }
        // The footer sits under the section whether or not the item has opened.
        Text(stringResource(R.string.keep_item_footer), Modifier.padding(horizontal = 16.dp), Starlings.colors.secondary, style = StarlingsType.footnote)
        // The error shows down here only after the item has opened; before that, the section above
        // already shows it in place of the fields.
        KeepErrorText(error.value.takeIf { opened != null })
    }

    val v = vault
    // The editor needs the vault, the item summary and the opened body; saving closes it and bumps
    // the reload counter so the screen reopens the item.
    if (editing && item != null && v != null && opened != null) {
        KeepItemEditor(session, v, item, opened, onDismiss = { editing = false }) {
            editing = false
            reloads += 1
        }
    }
    // Deleting needs only the item and its vault, not the opened body, so an item that failed to
    // open can still be deleted.
    if (confirmingDelete && item != null && v != null) {
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmingDelete = false
                    scope.launch { keepItemDeleteAction(session, item, v, pop, error) }
                }) { Text(stringResource(R.string.keep_delete), color = Starlings.colors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmingDelete = false }) {
                    // Cancel only closes the dialog; nothing is sent.
                    Text(stringResource(R.string.keep_cancel), color = Starlings.colors.primary)
                }
            },
            title = { Text(stringResource(R.string.keep_delete_item_title), color = Starlings.colors.primary, style = StarlingsType.headline) },
            text = { Text(stringResource(R.string.keep_delete_item_message), color = Starlings.colors.secondary, style = StarlingsType.body) },
            containerColor = Starlings.colors.elevated,
        )
    }
}

/** A Keep page: the bar (back, title, an add button and the menu), then scrolling [content]. */
@Composable
private fun KeepPageFrame(
    title: String,
    onBack: () -> Unit,
    add: (() -> Unit)? = null,
    menu: List<WorkRowAction> = emptyList(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Every Keep page uses this frame: the top bar, then a column that scrolls with 16 dp padding
    // and 12 dp between children.
    Column(Modifier.fillMaxSize().background(Starlings.colors.canvas)) {
        // The back label and action always come first; the trailing slot holds only what the page
        // provides.
        WorkTopBar(title, stringResource(R.string.back), onBack) {
            // Pages pass null while their data is not ready, which hides the add button.
            if (add != null) WorkIconButton(Icons.Filled.Add, stringResource(R.string.keep_new_item), add)
            if (menu.isNotEmpty()) {
                // An empty menu hides the menu button completely rather than showing an empty
                // menu.
                WorkRowMenu(menu) { open -> WorkIconButton(Icons.Filled.MoreHoriz, stringResource(R.string.keep_menu), open) }
            }
        }
        // The caller's content runs inside this scrolling column, so pages must not add their own
        // vertical scroll.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** A field of an item; tapping copies it. */
@Composable
private fun KeepCopyRow(label: String, value: String, onCopy: (String) -> Unit) {
    // The row takes all spare width and the copy icon sits at its end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // Tapping the row and tapping the icon both copy. The label is passed back so the
            // caller can name what was copied.
            WorkLabeledRow(label, value) { onCopy(label) }
        }
        WorkIconButton(Icons.Outlined.ContentCopy, stringResource(R.string.keep_copy), { onCopy(label) })
    }
}

/** The current one-time code and the seconds it has left, ticking; tapping copies the code. */
@Composable
private fun KeepCodeRow(totp: KeepTOTP, onCopy: (String) -> Unit) {
    // Unix time in whole seconds, as integer division gives it: 5,999 ms becomes second 5.
    var now by remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on the parsed code, so a new secret restarts the one-second tick; the loop ends only
    // when the row leaves composition.
    LaunchedEffect(totp) {
        while (true) {
            // Waking each second updates the countdown and swaps in the next code when it changes.
            delay(1000)
            now = System.currentTimeMillis() / 1000
        }
    }
    // Computed again on each recomposition from the current second, so the copied value is always
    // the code on screen.
    val code = totp.code(now)
    WorkLabeledRow(
        stringResource(R.string.keep_one_time_code),
        code + "  " + stringResource(R.string.keep_seconds_left, totp.secondsRemaining(now).toString()),
    ) { onCopy(code) }
}
