/*
 * Sends the user's reply to an inbox calendar invitation through the model's client.
 */
package work.starlings.android.workspace.home

import work.starlings.android.api.CalendarRoutes
import work.starlings.android.workspace.work.WorkInbox
import work.starlings.contracts.CalendarEventReply
import work.starlings.contracts.CalendarEventRespondRequest
import work.starlings.contracts.InboxInvitationItem

internal suspend fun HomeModel.respond(item: InboxInvitationItem, reply: CalendarEventReply) {
    val event = item.event
    // The request pairs the event's calendarId with the id WorkInbox.rawEventId gives for the
    // event, plus the reply.
    client.call(
        CalendarRoutes.respond(
            CalendarEventRespondRequest(event.calendarId, WorkInbox.rawEventId(event), reply),
        ),
    )
}
