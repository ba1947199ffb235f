package work.starlings.android.keep.ui

import work.starlings.android.keep.KeepRecoveryKey
import work.starlings.android.keep.KeepSession

/** Fetch the recovery key through the session's client. */
private suspend fun fetchRecoveryKey(session: KeepSession): KeepRecoveryKey? = session.client.recoveryKey()
