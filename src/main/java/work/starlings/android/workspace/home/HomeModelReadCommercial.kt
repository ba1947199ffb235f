/*
 * Suspending extension that only forwards readCommercial to HomeModel's loadCommercial.
 */
package work.starlings.android.workspace.home

internal suspend fun HomeModel.readCommercial() = loadCommercial()
