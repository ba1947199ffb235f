/*
 * Passes a calendar event wire and the demoted flag, with a context, to the home model's
 * setDemoted.
 */
package work.starlings.android.workspace

import android.content.Context
import work.starlings.android.workspace.home.HomeModel
import work.starlings.contracts.CalendarEventWire

internal suspend fun setEventDemoted(
    model: HomeModel,
    context: Context,
    wire: CalendarEventWire,
    demoted: Boolean,
) {
    model.setDemoted(context, wire, demoted)
}
