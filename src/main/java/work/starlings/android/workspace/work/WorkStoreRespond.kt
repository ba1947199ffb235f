/*
 * Sends the member's reply to a calendar invitation through the client; unlike the other store
 * actions, it neither refreshes nor sets errorMessage, so any thrown failure reaches the caller.
 */
package work.starlings.android.workspace.work

import work.starlings.android.api.CalendarRoutes
import work.starlings.contracts.CalendarEventReply
import work.starlings.contracts.CalendarEventRespondRequest
import work.starlings.contracts.InboxInvitationItem

/** Answer an invitation with [reply]. Failures are thrown to the caller. */
internal suspend fun WorkStore.respond(item: InboxInvitationItem, reply: CalendarEventReply) {
    val event = item.event
    // The request pairs the event's calendarId with the id that WorkInbox.rawEventId derives from
    // the event.
    client.call(
        CalendarRoutes.respond(
            CalendarEventRespondRequest(
                event.calendarId,
                WorkInbox.rawEventId(event),
                reply,
            ),
        ),
    )
}
