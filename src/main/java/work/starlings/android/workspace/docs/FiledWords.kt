/*
 * Turns a DocsFiledMessage into a sentence from string resources, choosing a one-item wording when
 * exactly one item changed and a counted wording otherwise. The words are read once through the
 * composable of(), after which say() needs no composition.
 */
package work.starlings.android.workspace.docs

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R

/**
 * What the undoable file-ops say back, in words taken from the string
 * resources.
 */
internal class FiledWords(
    private val takenOff: String,
    private val tookOff: String,
    private val cleared: String,
    private val clearedOn: String,
    private val filedIn: String,
    private val filedCount: String,
) {
    /**
     * A count of 0 or of 2 and up takes the counted branch, e.g. FiledIn with changed 3 and place
     * "Inbox" gives filedCount.format(3, "Inbox").
     */
    fun say(message: DocsFiledMessage): String =
        when (message) {
            is DocsFiledMessage.TakenOff ->
                if (message.changed == 1) {
                    // Only the place is passed, so the count never appears in this wording.
                    takenOff.format(message.place)
                } else {
                    // The count goes first and the place second, so the resource's placeholders
                    // must follow that order.
                    tookOff.format(message.changed, message.place)
                }

            is DocsFiledMessage.CategoryCleared ->
                if (message.changed == 1) cleared else clearedOn.format(message.changed)

            is DocsFiledMessage.FiledIn ->
                if (message.changed == 1) {
                    filedIn.format(message.place)
                } else {
                    filedCount.format(message.changed, message.place)
                }
        }

    companion object {
        /**
         * stringResource is composable, so this factory can only run inside composition.
         */
        @Composable
        fun of(): FiledWords =
            FiledWords(
                takenOff = stringResource(R.string.docs_taken_off),
                tookOff = stringResource(R.string.docs_took_off),
                cleared = stringResource(R.string.docs_category_cleared),
                clearedOn = stringResource(R.string.docs_category_cleared_on),
                filedIn = stringResource(R.string.docs_filed_in),
                filedCount = stringResource(R.string.docs_filed_count),
            )
    }
}
