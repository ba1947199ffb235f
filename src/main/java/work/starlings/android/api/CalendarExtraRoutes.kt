/*
 * Describes the calendar calls as Route values carrying the method, path segments, how the reply
 * is read, and failure text. Reads with no input are vals built once; calls taking an id or a
 * request are functions that build a new Route per call, putting the id into the path or encoding
 * the request into the body with json and that request's serializer.
 */
package work.starlings.android.api

import work.starlings.contracts.BookingSettingsResponse
import work.starlings.contracts.BookingSettingsUpdate
import work.starlings.contracts.CalendarAccountListResponse
import work.starlings.contracts.CalendarBookingMintRequest
import work.starlings.contracts.CalendarBookingMintResponse
import work.starlings.contracts.CalendarEventMoveRequest
import work.starlings.contracts.CalendarEventResponse
import work.starlings.contracts.CalendarFreeBusyRequest
import work.starlings.contracts.CalendarFreeBusyResponse
import work.starlings.contracts.CalendarQuickAddRequest
import work.starlings.contracts.CalendarQuickAddResponse
import work.starlings.contracts.CalendarSubscriptionCreateRequest
import work.starlings.contracts.CalendarSubscriptionListResponse
import work.starlings.contracts.CalendarSubscriptionResponse
import work.starlings.contracts.GoogleCalendarListResponse

/**
 * Of the three list reads, accounts and subscriptions each have a remove function taking an id;
 * calendars has none.
 */
object CalendarExtraRoutes {
    val calendars = Route(
        method = "GET",
        segments = listOf("calendar", "calendars"),
        answer = Answer.Wire(GoogleCalendarListResponse.serializer()),
        failure = "Couldn’t list your calendars",
    )

    val accounts = Route(
        method = "GET",
        segments = listOf("calendar", "accounts"),
        answer = Answer.Wire(CalendarAccountListResponse.serializer()),
        failure = "Couldn’t list your Google accounts",
    )

    /**
     * Answer.None leaves the reply body unread, so this DELETE yields Unit; removeAccount("a1")
     * gives segments calendar/accounts/a1.
     */
    fun removeAccount(id: String) = Route(
        method = "DELETE",
        segments = listOf("calendar", "accounts", id),
        answer = Answer.None,
        failure = "Couldn’t remove that Google account",
    )

    val subscriptions = Route(
        method = "GET",
        segments = listOf("calendar", "subscriptions"),
        answer = Answer.Wire(CalendarSubscriptionListResponse.serializer()),
        failure = "Couldn’t list your subscribed calendars",
    )

    /**
     * The body is encoded when the Route is built, and the reply decodes as the one created
     * subscription, not the list.
     */
    fun addSubscription(create: CalendarSubscriptionCreateRequest) = Route(
        method = "POST",
        segments = listOf("calendar", "subscriptions"),
        body = json(CalendarSubscriptionCreateRequest.serializer(), create),
        answer = Answer.Wire(CalendarSubscriptionResponse.serializer()),
        failure = "Couldn’t subscribe to that calendar",
    )

    fun removeSubscription(id: String) = Route(
        method = "DELETE",
        segments = listOf("calendar", "subscriptions", id),
        answer = Answer.None,
        failure = "Couldn’t remove that subscription",
    )

    fun mintBooking(mint: CalendarBookingMintRequest) = Route(
        method = "POST",
        segments = listOf("calendar", "booking-token"),
        body = json(CalendarBookingMintRequest.serializer(), mint),
        answer = Answer.Wire(CalendarBookingMintResponse.serializer()),
        failure = "Couldn’t mint the meeting link",
    )

    /**
     * Availability is asked with POST, so the query travels in the JSON body rather than in the
     * path.
     */
    fun freeBusy(ask: CalendarFreeBusyRequest) = Route(
        method = "POST",
        segments = listOf("calendar", "free-busy"),
        body = json(CalendarFreeBusyRequest.serializer(), ask),
        answer = Answer.Wire(CalendarFreeBusyResponse.serializer()),
        failure = "Couldn’t check availability",
    )

    /**
     * The path is calendar/event/move with a singular event, and the reply decodes as the moved
     * event.
     */
    fun moveEvent(move: CalendarEventMoveRequest) = Route(
        method = "POST",
        segments = listOf("calendar", "event", "move"),
        body = json(CalendarEventMoveRequest.serializer(), move),
        answer = Answer.Wire(CalendarEventResponse.serializer()),
        failure = "Couldn’t move the event",
    )

    fun quickAdd(request: CalendarQuickAddRequest) = Route(
        method = "POST",
        segments = listOf("calendar", "quick-add"),
        body = json(CalendarQuickAddRequest.serializer(), request),
        answer = Answer.Wire(CalendarQuickAddResponse.serializer()),
        failure = "Couldn’t read that",
    )

    /**
     * Reading and saving booking settings share one path and differ only by GET versus PUT; both
     * decode BookingSettingsResponse, and only these two failure texts end with a full stop.
     */
    val bookingSettings = Route(
        method = "GET",
        segments = listOf("calendar", "booking-settings"),
        answer = Answer.Wire(BookingSettingsResponse.serializer()),
        failure = "Couldn’t read your booking hours.",
    )

    fun saveBookingSettings(update: BookingSettingsUpdate) = Route(
        method = "PUT",
        segments = listOf("calendar", "booking-settings"),
        body = json(BookingSettingsUpdate.serializer(), update),
        answer = Answer.Wire(BookingSettingsResponse.serializer()),
        failure = "Couldn’t save your booking hours.",
    )
}
