package work.starlings.android.core

// Re-reads the origin, then refreshes if needed.
internal class StartRefresh(private val access: CoreAccess) {
    suspend fun run() {
        // Same order as the signed-in branch of SignInCollector: origin first, then the
        // conditional refresh.
        access.refreshOrigin()
        access.refreshIfNeeded()
    }
}
