/*
 * Suspending extension that only forwards readNotes to HomeModel's loadNotes.
 */
package work.starlings.android.workspace.home

internal suspend fun HomeModel.readNotes() = loadNotes()
