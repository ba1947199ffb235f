/*
 * Bundles a context, an owner string, a navigator, four callbacks and one shared MutableState into
 * an object that Kotlin can call like a function. Because the class implements (SearchRow,
 * SearchRowVerb?) -> Unit, it fits anywhere a lambda of that type is expected.
 */
package work.starlings.android.workspace.search

import android.content.Context
import androidx.compose.runtime.MutableState
import work.starlings.android.SearchRow
import work.starlings.android.SearchRowVerb
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.contracts.MeetingCategoryUpdate

// Forwards a row and its chosen verb to the search sheet's open handler.
internal class SearchSheetOpener1(
    private val context: Context,
    private val owner: String,
    private val dismiss: () -> Unit,
    private val navigator: WorkspaceNavigator,
    private val onStartRoom: () -> Unit,
    private val startHost: (String) -> Unit,
    private val meetAbout: (MeetingCategoryUpdate) -> Unit,
    private val verbsForDelegate: MutableState<SearchRow?>,
) : (SearchRow, SearchRowVerb?) -> Unit {
    /**
     * Runs on a call such as opener(row, null). A null verb is passed on unchanged.
     */
    override fun invoke(
        row: SearchRow,
        verb: SearchRowVerb?,
    ) {
        // The eight captured values go first, in constructor order, followed by row and verb.
        // Every call passes the same verbsForDelegate holder, not a copy of its current value.
        searchSheetOpen(
            context,
            owner,
            dismiss,
            navigator,
            onStartRoom,
            startHost,
            meetAbout,
            verbsForDelegate,
            row,
            verb,
        )
    }
}
