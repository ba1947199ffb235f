/*
 * Fetches the audit events for one vault id from the session's client and returns them unchanged.
 */
package work.starlings.android.keep.ui

import work.starlings.android.keep.KeepAuditEvent
import work.starlings.android.keep.KeepSession

private suspend fun loadVaultActivity(
    session: KeepSession,
    vaultId: String
): List<KeepAuditEvent> = session.client.audit(vaultId)
