/*
 * Hands note text to the home model and returns the Boolean that createNote gives back.
 */
package work.starlings.android.workspace

import work.starlings.android.workspace.home.HomeModel

internal suspend fun createNoteFromText(model: HomeModel, text: String): Boolean = model.createNote(text)
