/*
 * Passes the keepMine choice to the editor model's resolve call.
 */
package work.starlings.android.workspace.docs

private suspend fun resolveEdits(
    model: DocsEditorModel,
    keepMine: Boolean,
) {
    model.resolve(keepMine)
}
