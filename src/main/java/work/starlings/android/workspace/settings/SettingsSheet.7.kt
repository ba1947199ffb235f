/*
 * Shows the owner's signed-in devices in settings and lets each be signed out. The list loads once
 * per account and lives in composition state alongside an error message. signOut gets setters for
 * both, so a row's action can clear the error, replace the list with the revoke response, or
 * report a failure. A null list means nothing has loaded yet.
 */
package work.starlings.android.workspace.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.api.SettingsRoutes
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkNote
import work.starlings.contracts.OwnerDeviceSummary

@Composable
private fun DevicesSection(account: OwnerAccount) {
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf<List<OwnerDeviceSummary>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on account, so the load runs again when the account changes.
    LaunchedEffect(account) {
        try {
            devices = account.client.call(SettingsRoutes.devices).devices
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.operation(SettingsRoutes.devices.operation)
        }
    }
    Column {
        ListSection(stringResource(R.string.settings_devices)) {
            // A null list shows neither the note nor rows; only a loaded empty list shows the
            // note.
            devices?.takeIf { it.isEmpty() }?.let { WorkNote(stringResource(R.string.settings_devices_none)) }
            devices?.forEachIndexed { index, device ->
                ListRow(hasDivider = index < devices.orEmpty().lastIndex) {
                    deviceRow(device, account, scope, { error = it }, { devices = it })
                }
            }
            error?.let { WorkErrorNotice(it) }
        }
        Footer(stringResource(R.string.settings_devices_footer))
    }
}

// The current device signs out locally; any other device is revoked on the server.
private fun signOut(
    account: OwnerAccount,
    scope: CoroutineScope,
    setError: (String?) -> Unit,
    setDevices: (List<OwnerDeviceSummary>) -> Unit,
    device: OwnerDeviceSummary,
) {
    // Clears any earlier failure before the new attempt.
    setError(null)
    if (device.current) {
        account.signOut()
        return
    }
    scope.launch {
        try {
            // The response's list replaces the whole state, so the revoked device drops out
            // without another fetch.
            setDevices(account.client.call(SettingsRoutes.revokeDevice(device.deviceId)).devices)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            setError(cause.operation(SettingsRoutes.revokeDevice(device.deviceId).operation))
        }
    }
}
