/*
 * Passes image bytes straight to DocsImagePrep.prepare and returns its result.
 */
package work.starlings.android.workspace.docs

private suspend fun prepareImage(bytes: ByteArray): DocsImagePrep.Prepared =
    DocsImagePrep.prepare(bytes)
