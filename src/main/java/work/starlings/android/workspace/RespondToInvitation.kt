/*
 * Forwards an inbox invitation and the chosen calendar event reply to the home model's respond
 * call, suspending until it returns.
 */
package work.starlings.android.workspace

import work.starlings.android.workspace.home.HomeModel
import work.starlings.contracts.CalendarEventReply
import work.starlings.contracts.InboxInvitationItem

internal suspend fun respondToInvitation(model: HomeModel, item: InboxInvitationItem, reply: CalendarEventReply) {
    model.respond(item, reply)
}
