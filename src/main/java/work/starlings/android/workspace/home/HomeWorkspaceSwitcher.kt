package work.starlings.android.workspace.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import work.starlings.android.AddWorkspaceFlow
import work.starlings.android.AddWorkspaceSheet
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.WorkspaceMark
import work.starlings.android.pickOnDoor
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.ToastTone
import work.starlings.android.ui.toast

/**
 * Workspace mark + workspace name + signed-in email row that opens a workspace switcher menu.
 *
 * Selecting a workspace that isn't the current one runs [pickOnDoor] for it and shows a failure
 * as a toast; selecting the current row only closes the menu. The "Add workspace" row opens
 * [AddWorkspaceSheet]. The menu rows are disabled while a call is live.
 */
@Composable
fun HomeWorkspaceSwitcher(modifier: Modifier = Modifier) {
    // The cast throws if the application is not a StarlingsApp, so this composable only works
    // inside that app.
    val app = LocalContext.current.applicationContext as StarlingsApp
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val known by app.workspaces.known.collectAsStateWithLifecycle()
    val current by app.workspaces.current.collectAsStateWithLifecycle()
    var menuExpanded by remember { mutableStateOf(false) }
    // This is saveable so an open add sheet survives configuration changes, while the
    // plain-remembered menu state starts closed again.
    var showAddSheet by rememberSaveable { mutableStateOf(false) }
    // This is re-read on every recomposition and disables every menu row, including Add workspace,
    // while a call is live.
    val callActive = app.isCallLive()
    // The current workspace's signed-in email, re-derived whenever `current` changes;
    // no email line is shown when there is none.
    val currentEmail = remember(current) { app.signedInEmail(current) }
    // Both strings are resolved here in composable scope: rowDetail is a plain call, and the check
    // icon's description is reused for every row.
    val signedOutDescription = stringResource(R.string.workspaces_signed_out)
    val activeDescription = stringResource(R.string.workspaces_active)

    // Load every known workspace's mark. Keyed on the workspace list so the marks load on
    // first composition and reload when the list changes.
    LaunchedEffect(known) {
        for (workspace in known) {
            app.marks.load(workspace)
        }
    }

    Box(modifier = modifier) {
        // The trigger: mark, workspace name over signed-in email.
        Row(
            modifier = Modifier
                .widthIn(max = 220.dp)
                .clickable(role = Role.Button) { menuExpanded = true }
                .semantics(mergeDescendants = true) {}
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val markSize = 20.dp
            WorkspaceMark(workspace = current, size = markSize)
            Column {
                Text(
                    text = current.name,
                    style = StarlingsType.footnote.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    color = colors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (currentEmail != null) {
                    // Middle ellipsis keeps both the start and the domain of a long email visible
                    // within the 220dp trigger width.
                    Text(
                        text = currentEmail,
                        style = StarlingsType.caption2.copy(fontSize = 11.sp),
                        color = colors.secondary,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                    )
                }
            }
        }

        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
        ) {
            for (workspace in known) {
                // Rows match the current workspace by webOrigin rather than by object equality, so
                // an entry with the same origin is treated as current even if its other fields
                // differ.
                val isCurrent = workspace.webOrigin == current.webOrigin
                // Each known workspace's signed-in email for its menu row, re-derived when the
                // menu opens or closes.
                val rowEmail = remember(workspace, menuExpanded) { app.signedInEmail(workspace) }
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(
                                text = workspace.name,
                                style = StarlingsType.body,
                                color = colors.primary,
                                maxLines = 1,
                            )
                            Text(
                                text = workspace.rowDetail(rowEmail, signedOutDescription),
                                style = StarlingsType.caption,
                                color = colors.secondary,
                                maxLines = 1,
                            )
                        }
                    },
                    onClick = {
                        menuExpanded = false
                        // The current pick is a no-op (just close); picking another workspace
                        // runs the door's pick and shows a failure as a toast.
                        if (!isCurrent) {
                            // The pick runs in the composition's scope, so it is cancelled if the
                            // switcher leaves composition before it finishes.
                            scope.launch {
                                val failed = pickOnDoor(app, workspace, context)
                                // A null result means the pick succeeded and nothing is shown.
                                // Otherwise the failure is mapped to a string resource and shown
                                // as a danger toast.
                                if (failed != null) toast(context.getString(AddWorkspaceFlow.message(failed)), ToastTone.DANGER)
                            }
                        }
                    },
                    trailingIcon = {
                        if (isCurrent) {
                            Icon(
                                Icons.Filled.Check,
                                contentDescription = activeDescription,
                                tint = colors.primary,
                                modifier = Modifier.size(18.dp),
                            )
                        } else if (app.marks.mark(workspace) != null) {
                            // Other rows show a trailing mark only after the LaunchedEffect above
                            // has loaded one; until then they have no trailing icon.
                            WorkspaceMark(workspace = workspace, size = 20.dp)
                        }
                    },
                    enabled = !callActive,
                )
            }
            // The divider separates the workspace rows from the Add workspace action, and it is
            // drawn even when the known list is empty.
            HorizontalDivider()
            DropdownMenuItem(
                text = {
                    Text(
                        text = stringResource(R.string.workspaces_add),
                        style = StarlingsType.body,
                        color = colors.primary,
                    )
                },
                onClick = {
                    menuExpanded = false
                    showAddSheet = true
                },
                leadingIcon = null,
                enabled = !callActive,
            )
        }
    }

    // Add workspace is presented as the shared add-workspace sheet.
    if (showAddSheet) {
        // The sheet sits outside the Box, so it is not constrained by the trigger's modifier or
        // width.
        AddWorkspaceSheet(app = app, onDismiss = { showAddSheet = false })
    }
}
