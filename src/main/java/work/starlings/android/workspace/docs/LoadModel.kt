/*
 * Private wrapper that suspends while the editor model loads.
 */
package work.starlings.android.workspace.docs

private suspend fun loadModel(model: DocsEditorModel) {
    model.load()
}
