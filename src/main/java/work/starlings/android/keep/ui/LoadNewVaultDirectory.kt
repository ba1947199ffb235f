/*
 * Fetches directory entries from the session's client, the same call as the member directory
 * loader.
 */
package work.starlings.android.keep.ui

import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepSession

private suspend fun loadNewVaultDirectory(session: KeepSession): List<KeepDirectoryEntry> =
    session.client.directory()
