package work.starlings.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsCard
import work.starlings.android.ui.StarlingsType

/**
 * Continues as a guest: validates the inputs and saves the name and e-mail, then opens the room,
 * or the typed link when it isn't on the active workspace.
 */
private fun continueAsGuest(
  prefs: GuestPrefs,
  app: StarlingsApp,
  open: (String) -> Unit,
  name: MutableState<String>,
  email: MutableState<String>,
  workspaceUrl: MutableState<String>,
  problem: MutableState<GuestEntry.Problem?>,
) {
  when (val outcome = GuestEntry.check(name.value, email.value, workspaceUrl.value)) {
    is GuestEntry.Outcome.Invalid -> problem.value = outcome.problem
    is GuestEntry.Outcome.Ready -> {
      problem.value = null
      // The name and e-mail are saved before either branch opens anything, so both paths keep
      // them.
      prefs.save(outcome.name, outcome.email)
      // A link on the active workspace opens the room directly; any other text goes to the app's
      // general link handling.
      if (WorkspaceLinks.isActive(workspaceUrl.value)) {
        // The field is rewritten to the room's slug, and the room opens by its canonical URL on
        // the active origin rather than as typed.
        workspaceUrl.value = outcome.room.slug
        open(GuestEntry.canonicalUrl(Workspaces.active.webOrigin, outcome.room))
      } else {
        // Surrounding spaces are trimmed before the link is handed on.
        app.openLink(workspaceUrl.value.trim(), open)
      }
    }
  }
}

/** Starts setting up the account flow for the chosen workspace. */
private suspend fun launchWorkspaceSetup(
  app: StarlingsApp,
  workspace: StarlingsWorkspace,
  context: Context,
  addFailure: MutableState<AddWorkspaceFlow.Failure?>,
  workspaceOrigin: MutableState<String>,
) {
  app.beginWorkspaceAuth(
    workspace = workspace,
    context = context,
    onAddFailure = { failure ->
      addFailure.value = failure
      workspaceOrigin.value = workspace.webOrigin
    },
  )
}

/** Clears earlier errors, shows the chosen workspace's origin and starts setting it up. */
private fun onWorkspaceSelected(
  scope: CoroutineScope,
  problem: MutableState<GuestEntry.Problem?>,
  addFailure: MutableState<AddWorkspaceFlow.Failure?>,
  workspaceOrigin: MutableState<String>,
  app: StarlingsApp,
  context: Context,
  workspace: StarlingsWorkspace,
) {
  // Earlier guest and setup errors are cleared first so a new attempt never shows a stale failure.
  problem.value = null
  addFailure.value = null
  workspaceOrigin.value = workspace.webOrigin
  // Setup suspends, so it runs in the given scope and the selection handler returns at once.
  scope.launch { launchWorkspaceSetup(app, workspace, context, addFailure, workspaceOrigin) }
}

/** The product version and build, followed by the environment name. */
@Composable
private fun VersionLine(modifier: Modifier = Modifier) {
  Text(
    text = stringResource(R.string.welcome_version, "7.7.8", "4278") +
      " · " + AppEnvironment.name("https://staging.workspace.example"),
    modifier = modifier,
    color = Starlings.colors.secondary,
    style = StarlingsType.caption,
    textAlign = TextAlign.Center,
  )
}

/** The signed-in panel: who we are, and a sign-out. Shows nothing unless signed in. */
@Composable
private fun AccountRow(account: OwnerAccount) {
  val session by account.account.collectAsStateWithLifecycle()
  val palette = Starlings.colors
  // The session is collected before this return, so the panel appears once the account becomes
  // signed in.
  val who = (session as? Account.SignedIn) ?: return

  StarlingsCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
          Icon(
            imageVector = Icons.Filled.HowToReg,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = palette.secondary,
          )
          Text(
            text = stringResource(R.string.signed_in_as, who.name),
            color = palette.secondary,
            style = StarlingsType.body,
          )
        }
        Text(
          text = who.email,
          modifier = Modifier.padding(start = 28.dp),
          color = palette.secondary,
          style = StarlingsType.caption,
        )
      }
      val signOutLabel = stringResource(R.string.sign_out)
      // Keyed on the account so the click handler keeps the same reference across recompositions.
      val performSignOut = remember(account) { account::signOut }
      BorderedButton(label = signOutLabel, onClick = performSignOut, compact = true)
    }
  }
}
