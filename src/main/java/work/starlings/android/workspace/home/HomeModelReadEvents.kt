/*
 * Suspending extension that only forwards readEvents to HomeModel's loadEvents.
 */
package work.starlings.android.workspace.home

internal suspend fun HomeModel.readEvents() = loadEvents()
