/*
 * Calls flush on the editor model and suspends until it returns.
 */
package work.starlings.android.workspace.docs

internal suspend fun editorFlush(model: DocsEditorModel) {
    model.flush()
}
