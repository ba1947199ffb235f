/*
 * Enumerates the save states; only a failure carries data, a message string.
 */
package work.starlings.android.workspace.docs

sealed interface DocsSaveState {
    data object Clean : DocsSaveState
    data object Dirty : DocsSaveState
    data object Saving : DocsSaveState
    data class Failed(val message: String) : DocsSaveState
}
