/*
 * Suspending extension that only forwards readWorkModules to HomeModel's loadWorkModules.
 */
package work.starlings.android.workspace.home

internal suspend fun HomeModel.readWorkModules() = loadWorkModules()
