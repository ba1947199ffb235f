/*
 * Passes a forwarded inbox item and the add flag straight to the home model's answerForwarded.
 */
package work.starlings.android.workspace

import work.starlings.android.workspace.home.HomeModel
import work.starlings.contracts.InboxForwardedItem

internal suspend fun answerForwardedItem(model: HomeModel, item: InboxForwardedItem, add: Boolean) {
    model.answerForwarded(item, add)
}
