package work.starlings.android.core

import kotlinx.coroutines.flow.FlowCollector

// Collects sign-in transitions: unlink or clear local state when signed out, refresh origin and session when signed in.
internal class SignInCollector(private val access: CoreAccess) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            // With a credential, unlink does the teardown; without one, only the local store and
            // cache file are wiped.
            if (access.credential != null) access.unlink() else { access.store.clear(); access.cacheFile.delete() }
            return
        }
        access.refreshOrigin()
        access.refreshIfNeeded()
    }
}
