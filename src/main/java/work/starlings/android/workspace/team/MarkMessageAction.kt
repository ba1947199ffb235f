/*
 * No-argument action that hands a transcript row's message to the mark callback.
 */
package work.starlings.android.workspace.team

import work.starlings.contracts.ThreadMessageWire

internal class MarkMessageAction(private val mark: (ThreadMessageWire) -> Unit, private val row: TranscriptRow) : () -> Unit {
    override fun invoke() {
        // Any row other than a Message throws ClassCastException here, not at construction.
        mark((row as TranscriptRow.Message).message)
    }
}
