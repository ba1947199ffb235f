/*
 * Holds a row's contract, column options and move callback, and reports which field a row move may
 * change.
 */
package work.starlings.android.core.ui

import kotlinx.serialization.json.JsonObject
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreFieldOption

class CoreRowActions(
    val contract: CoreEntityContract,
    val columns: List<CoreFieldOption>,
    val onMove: (row: JsonObject, field: String, option: CoreFieldOption) -> Unit,
) {
    /**
     * Null when the contract has no board field, there are no columns, or updates are disallowed.
     */
    val boardField: String?
        get() = contract.board?.field?.takeIf { columns.isNotEmpty() && contract.canUpdate }
}
