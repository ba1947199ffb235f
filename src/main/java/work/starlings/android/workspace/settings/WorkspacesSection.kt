/*
 * Shows the settings list of known workspaces, one row each, followed by an "add" row that opens
 * the add-workspace sheet. The known list and the current workspace come from the app's workspace
 * flows, collected with lifecycle awareness, so the list recomposes when either flow emits. Each
 * row gets its signed-in email from the app, a tap handler that switches workspaces, and a
 * long-press menu built from its actions. Remove and sign-out change state that no flow here
 * reports, so they bump a local counter to force the email lookups to run again. While a call is
 * live, the rows and the add row are disabled and a footnote is shown.
 */
package work.starlings.android.workspace.settings

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import work.starlings.android.AddWorkspaceFlow
import work.starlings.android.AddWorkspaceSheet
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.StarlingsWorkspace
import work.starlings.android.WorkspaceMark
import work.starlings.android.pickOnDoor
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.ToastTone
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.toast

/// The multi-workspace settings rows. Every workspace other than the active one carries its own
/// actions — tap to switch, long-press for Remove / Sign out.
@Composable
fun WorkspacesSection() {
  val context = LocalContext.current
  // The cast throws ClassCastException if the application object is not a StarlingsApp.
  val app = context.applicationContext as StarlingsApp
  val colors = Starlings.colors
  val scope = rememberCoroutineScope()
  val known by app.workspaces.known.collectAsStateWithLifecycle()
  val current by app.workspaces.current.collectAsStateWithLifecycle()
  // Bumped on every removal or sign-out so each row re-reads its sign-in state, which nothing
  // here observes.
  var changes by remember { mutableIntStateOf(0) }
  // Saved across configuration changes, so an open add sheet reopens after rotation.
  var adding by rememberSaveable { mutableStateOf(false) }
  // Switching and adding workspaces are disabled while a call is live.
  val busy = app.isCallLive()
  val signedOutLabel = stringResource(R.string.workspaces_signed_out)
  val activeLabel = stringResource(R.string.workspaces_active)
  val removeLabel = stringResource(R.string.workspaces_remove)
  val signOutLabel = stringResource(R.string.workspaces_sign_out)
  Column {
    ListSection(title = stringResource(R.string.workspaces_title)) {
      for (workspace in known) {
        // The current workspace is matched by webOrigin, not by object equality, so a copy with
        // other fields changed still counts as current.
        val isCurrent = workspace.webOrigin == current.webOrigin
        // Re-read whenever the workspace or `changes` changes.
        val email = remember(workspace, changes) { app.signedInEmail(workspace) }
        // The active row gets an empty action list; a non-current row always gets Remove.
        val actions =
          if (isCurrent) emptyList()
          else
            buildList {
              add(
                WorkRowAction(removeLabel, destructive = true) {
                  app.remove(workspace)
                  changes++
                },
              )
              // Sign out is offered only when an email was found, so a signed-out workspace's menu
              // holds Remove alone.
              if (email != null)
                add(
                  WorkRowAction(signOutLabel) {
                    app.signOut(workspace)
                    changes++
                  },
                )
            }
        // WorkRowMenu hands this content a `menu` callback, which is wired to the row's
        // long-press.
        WorkRowMenu(actions) { menu ->
          WorkspaceRow(
            workspace,
            email,
            isCurrent,
            signedOutLabel,
            activeLabel,
            onClick = {
              // The active workspace's row is read-only: switching to where you already are is not an option.
              if (!isCurrent)
                scope.launch {
                  // A failed switch is shown as a toast.
                  pickOnDoor(app, workspace, context)?.let {
                    toast(context.getString(AddWorkspaceFlow.message(it)), ToastTone.DANGER)
                  }
                }
            },
            onLongClick = menu,
            enabled = !busy, // Idled under a live call.
          )
        }
        // A divider follows every workspace row, including the last, which separates it from the
        // add row.
        WorkDivider()
      }
      WorkActionRow(
        stringResource(R.string.workspaces_add),
        onClick = { adding = true },
        enabled = !busy,
        showChevron = true, // leaves the list: opens the add sheet
      )
    }
    if (busy) {
      // Explains why the rows are disabled.
      Text(
        stringResource(R.string.workspaces_leave_call),
        color = colors.secondary,
        style = StarlingsType.footnote,
        modifier = Modifier.padding(16.dp, 6.dp),
      )
    }
  }
  // Placed outside the Column and shown only while `adding` is true; dismissing the sheet clears
  // the flag.
  if (adding) AddWorkspaceSheet(app, onDismiss = { adding = false })
}

/**
 * Stateless row: the caller supplies all state and callbacks. The disabled alpha (0.5) and the
 * signed-out text alpha (0.6) multiply. For example, a disabled, signed-out, non-current row draws
 * its text at 0.3.
 */
@Composable
private fun WorkspaceRow(
  workspace: StarlingsWorkspace,
  email: String?,
  isCurrent: Boolean,
  signedOutLabel: String,
  activeLabel: String,
  enabled: Boolean,
  onClick: () -> Unit,
  onLongClick: () -> Unit,
) {
  val colors = Starlings.colors
  Row(
    Modifier
      .fillMaxWidth()
      .combinedClickable(
        enabled = enabled,
        role = Role.Button,
        onLongClick = onLongClick,
        onClick = onClick,
      )
      .alpha(if (enabled) 1f else 0.5f)
      .padding(horizontal = 16.dp, vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The mark shows the signed-out look whenever the email is null, even on the current row,
    // whose text is not dimmed.
    WorkspaceMark(workspace, size = 28.dp, signedOut = email == null)
    Column(
      Modifier
        .weight(1f)
        .alpha(if (email == null && !isCurrent) 0.6f else 1f),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      Text(workspace.name, color = colors.primary, style = StarlingsType.body, maxLines = 1)
      // The detail line is built from the email, with the signed-out label passed for the case
      // where it is null.
      Text(
        workspace.rowDetail(email, signedOutLabel),
        color = colors.secondary,
        style = StarlingsType.caption,
        maxLines = 1,
      )
    }
    // The check icon uses activeLabel as its content description, so accessibility services can
    // announce which row is active.
    if (isCurrent) {
      Icon(
        Icons.Filled.Check,
        contentDescription = activeLabel,
        tint = colors.accent,
        modifier = Modifier.size(18.dp),
      )
    }
  }
}
