/*
 * Builds the account settings page as a vertical run of sections: name and email rows when the
 * session yields credentials, then the profile picture, core, keep, connected agents and devices
 * sections, and last the sign-out actions with a footer.
 */
package work.starlings.android.workspace.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import work.starlings.android.AppEnvironment
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.core.ui.CoreSettingsSection
import work.starlings.android.keep.ui.KeepSettingsSections
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkLabeledRow

@Composable
private fun AccountPage(account: OwnerAccount) {
    // The credentials are read once per account through remember, so recomposition calls
    // credentials() again only when the account changes.
    val credentials = remember(account) { account.session.credentials() }
    // When the result is null, only the name and email section is left out; the rest of the page
    // still renders.
    if (credentials != null) {
        ListSection(title = stringResource(R.string.settings_account)) {
            WorkLabeledRow(label = stringResource(R.string.settings_name), value = credentials.name)
            WorkDivider()
            WorkLabeledRow(
                label = stringResource(R.string.settings_email),
                value = credentials.email,
            )
        }
    }
    ProfilePictureSection(account)
    CoreSettingsSection()
    KeepSettingsSections()
    ConnectedAgentsSection(account)
    DevicesSection(account)
    Column {
        ListSection(title = null) {
            WorkActionRow(
                label = stringResource(R.string.settings_sign_out),
                onClick = account::signOut,
                destructive = true,
            )
            // Offer signing out of all workspaces at once when more than one holds a session.
            val app = LocalContext.current.applicationContext as StarlingsApp
            // Keyed only on app, so the count is computed once and does not update if sessions
            // change while the page stays shown. With two workspaces holding sessions the count is
            // 2, so the extra row appears.
            val signedIn = remember(app) {
                app.workspaces.known.value.count(app::hasSession)
            }
            if (signedIn > 1) {
                WorkDivider()
                WorkActionRow(
                    label = stringResource(R.string.workspaces_sign_out_all),
                    onClick = app::signOutOfAllWorkspaces,
                    destructive = true,
                )
            }
        }
        // The workspace name fills the footer string's format argument.
        Footer(stringResource(R.string.settings_sign_out_footer, AppEnvironment.WORKSPACE_NAME))
    }
}
