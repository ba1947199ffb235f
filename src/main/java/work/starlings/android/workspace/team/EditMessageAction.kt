/*
 * No-argument action that hands a transcript row's message to the edit callback.
 */
package work.starlings.android.workspace.team

import work.starlings.contracts.ThreadMessageWire

internal class EditMessageAction(private val onEdit: (ThreadMessageWire) -> Unit, private val row: TranscriptRow) : () -> Unit {
    override fun invoke() {
        // The cast runs only on invoke and throws unless the row is a Message.
        onEdit((row as TranscriptRow.Message).message)
    }
}
