/*
 * Suspending extension that only forwards readRoom to HomeModel's loadRoom.
 */
package work.starlings.android.workspace.home

internal suspend fun HomeModel.readRoom() = loadRoom()
