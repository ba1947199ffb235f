package work.starlings.android.workspace.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.api.AccountRoutes
import work.starlings.android.api.Route
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.contracts.McpCallEntry
import work.starlings.contracts.McpGrant
import work.starlings.contracts.McpGrantsResponse

/**
 * The agents (MCP clients) the owner let in: each grant with its scope, pause or resume, revoke,
 * and its call log on a tap; then the connector's name and address to paste into an assistant.
 */
@Composable
internal fun ConnectedAgentsSection(account: OwnerAccount) {
    val scope = rememberCoroutineScope()
    var grants by remember { mutableStateOf<List<McpGrant>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<String?>(null) }
    var calls by remember { mutableStateOf<List<McpCallEntry>?>(null) }
    LaunchedEffect(account) {
        try {
            grants = account.client.call(AccountRoutes.mcpGrants).grants
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = (cause as? StarlingsApiError)?.sentence ?: AccountRoutes.mcpGrants.operation
        }
    }
    LaunchedEffect(open) {
        calls = null
        val id = open ?: return@LaunchedEffect
        try {
            calls = account.client.call(AccountRoutes.mcpGrantCalls(id)).calls
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = (cause as? StarlingsApiError)?.sentence ?: AccountRoutes.mcpGrantCalls(id).operation
        }
    }
    // Every change answers with the whole grant list, which replaces the shown one.
    fun change(route: Route<McpGrantsResponse>) {
        error = null
        scope.launch {
            try {
                grants = account.client.call(route).grants
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                error = (cause as? StarlingsApiError)?.sentence ?: route.operation
            }
        }
    }
    ListSection(stringResource(R.string.account_agents)) {
        val shown = grants?.filter { it.revokedAt == null }
        if (shown?.isEmpty() == true) WorkNote(stringResource(R.string.account_agents_none))
        shown?.forEachIndexed { index, grant ->
            if (index > 0) WorkDivider()
            val paused = McpGrantLines.paused(grant)
            ListRow {
                Column(
                    Modifier.clickable(role = Role.Button) { open = grant.id.takeIf { it != open } },
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(grant.clientName, style = StarlingsType.body, color = Starlings.colors.primary)
                    Text(
                        stringResource(
                            when {
                                paused -> R.string.account_agents_paused
                                McpGrantLines.writes(grant) -> R.string.account_agents_reads_writes
                                else -> R.string.account_agents_reads
                            },
                        ),
                        style = StarlingsType.footnote,
                        color = Starlings.colors.secondary,
                    )
                }
            }
            if (open == grant.id) {
                val log = calls
                if (log?.isEmpty() == true) WorkNote(stringResource(R.string.account_agents_no_calls))
                log?.forEach { call ->
                    WorkLabeledRow(call.name, McpGrantLines.refusal(call) ?: call.outcome.value)
                }
                WorkActionRow(
                    stringResource(if (paused) R.string.account_agents_resume else R.string.account_agents_pause),
                    { change(AccountRoutes.setMcpGrantPaused(grant.id, !paused)) },
                )
                WorkActionRow(
                    stringResource(R.string.account_agents_revoke),
                    { change(AccountRoutes.revokeMcpGrant(grant.id)) },
                    destructive = true,
                )
            }
        }
        error?.let { WorkErrorNotice(it) }
    }
    ConnectorSection()
}

/** The connector's name and address, each copyable, and the help page on connecting. */
@Composable
private fun ConnectorSection() {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf<String?>(null) }
    val copy = stringResource(R.string.account_copy)
    val done = stringResource(R.string.account_copied)
    ListSection(stringResource(R.string.account_connect_claude)) {
        listOf(
            stringResource(R.string.account_connector_name) to McpConnector.name(),
            stringResource(R.string.account_connector_address) to McpConnector.address(),
        ).forEachIndexed { index, (label, value) ->
            if (index > 0) WorkDivider()
            ListRow {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(label, style = StarlingsType.footnote, color = Starlings.colors.secondary)
                        Text(value, style = StarlingsType.body, color = Starlings.colors.primary)
                    }
                    Text(
                        if (copied == value) done else copy,
                        style = StarlingsType.body,
                        color = Starlings.colors.accent,
                        modifier = Modifier.clickable(role = Role.Button) {
                            clipboard.setText(AnnotatedString(value))
                            copied = value
                        },
                    )
                }
            }
        }
        WorkDivider()
        WorkActionRow(
            stringResource(R.string.settings_help),
            {
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(McpConnector.helpUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            },
            showChevron = true,
        )
    }
}
