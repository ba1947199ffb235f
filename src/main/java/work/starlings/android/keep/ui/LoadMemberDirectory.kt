/*
 * Fetches directory entries from the session's client and returns them unfiltered.
 */
package work.starlings.android.keep.ui

import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepSession

private suspend fun loadMemberDirectory(session: KeepSession): List<KeepDirectoryEntry> =
    session.client.directory()
