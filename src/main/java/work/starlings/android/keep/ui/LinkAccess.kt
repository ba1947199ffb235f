package work.starlings.android.keep.ui

import work.starlings.android.keep.KeepAccess

/// Links the keep access.
internal suspend fun linkAccess(access: KeepAccess) {
    // Nothing is caught here; any failure propagates to the caller.
    access.link()
}
