package work.starlings.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import work.starlings.android.host.rememberHostStarter
import work.starlings.android.workspace.WorkspaceShell

// The Idle screen picks between joining a call, the workspace shell and the welcome screen.
@Composable
private fun Idle(
  call: CallSession,
  account: OwnerAccount,
  joinLink: String?,
  incomingPath: String?,
  onPathTaken: () -> Unit,
  onJoinLink: (String?) -> Unit,
) {
  // Any account state other than SignedIn leads to the welcome screen.
  val signedIn = account.account.collectAsStateWithLifecycle().value is Account.SignedIn
  val startHost = rememberHostStarter()
  val onStartHost: () -> Unit = remember(startHost) { { startHost(null) } }
  // A pending join link wins over sign-in state, so signed-in users also see the join frame first.
  if (joinLink != null) {
    // Dismissing passes null, which clears the link and falls back to the shell or the welcome
    // screen.
    JoinFrame(remember(onJoinLink) { { onJoinLink(null) } }) {
      Entry(call, account, joinLink)
    }
  } else if (signedIn) {
    WorkspaceShell(
      account,
      remember(onJoinLink) { { link: String? -> onJoinLink(link) } },
      onStartHost,
      incomingPath,
      onPathTaken,
    )
  } else {
    Welcome(account, remember(onJoinLink) { { link: String -> onJoinLink(link) } })
  }
}
