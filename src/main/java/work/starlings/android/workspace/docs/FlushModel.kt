/*
 * Flushes the editor model; OnDisposeFlush launches this on the leavingSaves scope.
 */
package work.starlings.android.workspace.docs

internal suspend fun flushModel(model: DocsEditorModel) {
    model.flush()
}
