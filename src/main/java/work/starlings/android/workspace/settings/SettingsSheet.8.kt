/*
 * Renders one row of the owner's device list. devicesSectionListRowContent builds a remembered
 * sign-out callback from the account, coroutine scope and the shared error and devices state, then
 * passes it with the summary to DeviceRow. DeviceRow asks DeviceRows for a kind, optional label
 * and renewal time, and lays these out beside a clickable sign-out label.
 */
package work.starlings.android.workspace.settings

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.OwnerDeviceSummary

// Content of one device's list row in the devices section.
@Composable
private fun ColumnScope.devicesSectionListRowContent(
    summary: OwnerDeviceSummary,
    scope: CoroutineScope,
    account: OwnerAccount,
    error: MutableState<String?>,
    devices: MutableState<List<OwnerDeviceSummary>?>,
) {
    // Only account, scope and summary are keys, so the lambda is rebuilt when one of them changes
    // and otherwise keeps the error and devices holders it captured when last built.
    val signOut = remember(account, scope, summary) {
        { signOut(account, scope, error, devices, summary) }
    }
    DeviceRow(summary = summary, onSignOut = signOut)
}

@Composable
private fun DeviceRow(summary: OwnerDeviceSummary, onSignOut: () -> Unit) {
    val colors = Starlings.colors
    val kind = DeviceRows.kind(summary)
    // A label from DeviceRows takes priority, and the per-kind string is only the fallback when it
    // is null; the iPhone fallback uses a title string separate from the iOS platform name below.
    val title = DeviceRows.label(summary) ?: when (kind) {
        DeviceRows.Kind.ANDROID -> stringResource(R.string.settings_kind_android)
        DeviceRows.Kind.MAC -> stringResource(R.string.settings_kind_mac)
        DeviceRows.Kind.IPHONE -> stringResource(R.string.settings_title_iphone)
    }
    // The platform name always follows the kind, so a labelled Mac row still reads its Mac
    // platform string in the detail line.
    val platform = stringResource(
        when (kind) {
            DeviceRows.Kind.ANDROID -> R.string.settings_kind_android
            DeviceRows.Kind.MAC -> R.string.settings_kind_mac
            DeviceRows.Kind.IPHONE -> R.string.settings_kind_ios
        },
    )
    // The same now is used for renewedMs and as the reference time, so both agree;
    // MINUTE_IN_MILLIS keeps the span at minute resolution or coarser.
    val now = System.currentTimeMillis()
    val renewed = DateUtils.getRelativeTimeSpanString(
        DeviceRows.renewedMs(summary, now),
        now,
        DateUtils.MINUTE_IN_MILLIS,
    ).toString()
    var detail = stringResource(R.string.settings_device_renewed, platform, renewed)
    // For the current device the renewed line becomes the argument of a second format string.
    if (summary.current) detail = stringResource(R.string.settings_this_device, detail)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text column all leftover width, so the sign-out label keeps its
        // natural size at the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = title, style = StarlingsType.body, color = colors.primary)
            Text(text = detail, style = StarlingsType.footnote, color = colors.secondary)
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text = stringResource(R.string.settings_sign_out),
            style = StarlingsType.body,
            color = colors.danger,
            modifier = Modifier
                .clickable(role = Role.Button, onClick = onSignOut)
                .padding(vertical = 6.dp),
        )
    }
}
