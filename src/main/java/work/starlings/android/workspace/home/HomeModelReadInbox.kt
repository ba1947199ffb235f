/*
 * Suspending extension that only forwards readInbox to HomeModel's loadInbox.
 */
package work.starlings.android.workspace.home

internal suspend fun HomeModel.readInbox() = loadInbox()
