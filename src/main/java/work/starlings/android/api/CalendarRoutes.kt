/*
 * Builds `Route` descriptions for the calendar endpoints, each pairing an HTTP method and path
 * segments with an optional query or JSON body, an `Answer` that says how to read the reply, and a
 * user-facing failure message. Fixed GET routes are `val`s built once when the object initialises,
 * while routes that need arguments are functions that return a new `Route` on every call. Request
 * bodies go through `json` with the matching contract serializer, and dates pass through
 * `RouteDates` before they become query items.
 */
package work.starlings.android.api

import java.time.Instant
import java.time.LocalDate

import work.starlings.contracts.CalendarAccountResponse
import work.starlings.contracts.CalendarAndroidClient
import work.starlings.contracts.CalendarAndroidExchangeRequest
import work.starlings.contracts.CalendarAvailabilityQuery
import work.starlings.contracts.CalendarAvailabilityResponse
import work.starlings.contracts.CalendarEventCreateRequest
import work.starlings.contracts.CalendarEventDeleteRequest
import work.starlings.contracts.CalendarEventPatchRequest
import work.starlings.contracts.CalendarEventRespondRequest
import work.starlings.contracts.CalendarEventResponse
import work.starlings.contracts.CalendarEventsQuery
import work.starlings.contracts.CalendarEventsResponse
import work.starlings.contracts.CalendarPreferencesResponse
import work.starlings.contracts.CalendarPreferencesUpdate
import work.starlings.contracts.CalendarStatus
import work.starlings.contracts.CalendarUpcomingQuery
import work.starlings.contracts.CalendarWorkItemsQuery
import work.starlings.contracts.CalendarWorkItemsResponse
import work.starlings.contracts.PendingCalendarEventsResponse
import work.starlings.contracts.SubscriptionEventsResponse

/**
 * Calendar routes.
 */
object CalendarRoutes {

    /**
     * Shared by the `androidClient` GET and the `connectAndroid` POST, so both steps of connecting
     * show the same message on failure.
     */
    const val CONNECT_FAILED = "Couldn’t connect Google Calendar"
    /**
     * Used here only by `connectAccountAndroid`.
     */
    const val ADD_ACCOUNT_FAILED = "Couldn’t add that Google account"

    /**
     * Decodes `CalendarStatus`, which is also the reply type of `connectAndroid`, so a successful
     * connect can be handled like a fresh status check.
     */
    val status = Route(
        method = "GET",
        segments = listOf("calendar", "status"),
        answer = Answer.Wire(CalendarStatus.serializer()),
        failure = "Couldn’t check Google Calendar",
    )

    /**
     * Uses the same path and reply type as `savePreferences` and differs only by method; only this
     * read sets the `requested` label.
     */
    val preferences = Route(
        method = "GET",
        segments = listOf("calendar", "preferences"),
        answer = Answer.Wire(CalendarPreferencesResponse.serializer()),
        failure = "Couldn’t read your calendar choice",
        requested = "calendar/preferences",
    )

    /**
     * Has the same segments as `connectAndroid`, so the two routes are told apart only by GET
     * versus POST.
     */
    val androidClient = Route(
        method = "GET",
        segments = listOf("calendar", "connect", "android"),
        answer = Answer.Wire(CalendarAndroidClient.serializer()),
        failure = CONNECT_FAILED,
    )

    /**
     * Each call encodes the given `update` into the body, so the `Route` carries that value rather
     * than any shared state.
     */
    fun savePreferences(update: CalendarPreferencesUpdate) = Route(
        method = "PUT",
        segments = listOf("calendar", "preferences"),
        body = json(CalendarPreferencesUpdate.serializer(), update),
        answer = Answer.Wire(CalendarPreferencesResponse.serializer()),
        failure = "Couldn’t save your calendar choice",
    )

    /**
     * Reads `CalendarEventsResponse`, the same type as `upcoming` and `events`. A `timeout` of
     * 20.0 is set here and on `events` and `subscriptionEvents`; the other routes leave it at the
     * default.
     */
    val invitations = Route(
        method = "GET",
        segments = listOf("calendar", "invitations"),
        answer = Answer.Wire(CalendarEventsResponse.serializer()),
        failure = "Couldn’t load calendar invitations",
        requested = "calendar/invitations",
        timeout = 20.0,
    )

    /**
     * `addPending` and `discardPending` address single entries below this same `calendar/pending`
     * path by id.
     */
    val pending = Route(
        method = "GET",
        segments = listOf("calendar", "pending"),
        answer = Answer.Wire(PendingCalendarEventsResponse.serializer()),
        failure = "Couldn’t load the events from email",
        requested = "calendar/pending",
    )

    /**
     * `hours` is passed to `CalendarUpcomingQuery` unchecked, so zero or negative values reach the
     * query as given. For example, `upcoming(24)` builds a GET on `calendar/upcoming` whose query
     * comes from `hours = 24`.
     */
    fun upcoming(hours: Long) = Route(
        method = "GET",
        segments = listOf("calendar", "upcoming"),
        queryItems = CalendarUpcomingQuery(hours = hours).queryItems(),
        answer = Answer.Wire(CalendarEventsResponse.serializer()),
        failure = "Couldn’t load upcoming events",
        requested = "calendar/upcoming",
    )

    /**
     * Both instants are formatted by `RouteDates.instant` into `timeMin` and `timeMax`. Nothing
     * here checks that `from` comes before `to`.
     */
    fun events(from: Instant, to: Instant) = Route(
        method = "GET",
        segments = listOf("calendar", "events"),
        queryItems =
            CalendarEventsQuery(timeMin = RouteDates.instant(from), timeMax = RouteDates.instant(to)).queryItems(),
        answer = Answer.Wire(CalendarEventsResponse.serializer()),
        failure = "Couldn’t load the calendar",
        timeout = 20.0,
    )

    /**
     * Builds the same query as `events` from the same two instants, but uses a different path and
     * decodes `SubscriptionEventsResponse`.
     */
    fun subscriptionEvents(from: Instant, to: Instant) = Route(
        method = "GET",
        segments = listOf("calendar", "subscriptions", "events"),
        queryItems =
            CalendarEventsQuery(timeMin = RouteDates.instant(from), timeMax = RouteDates.instant(to)).queryItems(),
        answer = Answer.Wire(SubscriptionEventsResponse.serializer()),
        failure = "Couldn’t load your subscribed calendars",
        timeout = 20.0,
    )

    /** Promote one invitation/recognition; the confirmed event returns. */
    fun addPending(id: String) = Route(
        method = "POST",
        segments = listOf("calendar", "pending", id, "add"),
        // An empty JSON object as the body.
        body = "{}",
        answer = Answer.Wire(CalendarEventResponse.serializer()),
        failure = "Couldn’t add the event",
    )

    /** Drop one invitation/recognition from the review list. */
    fun discardPending(id: String) = Route(
        method = "POST",
        segments = listOf("calendar", "pending", id, "discard"),
        body = "{}",
        answer = Answer.None,
        failure = "Couldn’t discard the event",
    )

    /** Dated tasks and milestones. */
    fun workItems(from: LocalDate, to: LocalDate, includeDone: Boolean) = Route(
        method = "GET",
        segments = listOf("calendar", "work-items"),
        queryItems = CalendarWorkItemsQuery(
            start = RouteDates.day(from),
            end = RouteDates.day(to),
            // false is sent as an absent filter.
            includeDone = if (includeDone) true else null,
        ).queryItems(),
        answer = Answer.Wire(CalendarWorkItemsResponse.serializer()),
        failure = "Couldn’t load tasks and milestones",
    )

    /**
     * Formats the dates with `RouteDates.day`, like `workItems`, but sends them under the names
     * `from` and `to` instead of `start` and `end`.
     */
    fun availability(from: LocalDate, to: LocalDate) = Route(
        method = "GET",
        segments = listOf("calendar", "availability"),
        queryItems = CalendarAvailabilityQuery(
            from = RouteDates.day(from),
            to = RouteDates.day(to),
        ).queryItems(),
        answer = Answer.Wire(CalendarAvailabilityResponse.serializer()),
        failure = "Couldn’t load availability",
    )

    /**
     * Posts to the plural `calendar/events`, while the patch, respond and delete routes use the
     * singular `calendar/event` and carry no id in the path, so the target event is named only
     * inside the body.
     */
    fun createEvent(create: CalendarEventCreateRequest) = Route(
        method = "POST",
        segments = listOf("calendar", "events"),
        body = json(CalendarEventCreateRequest.serializer(), create),
        answer = Answer.Wire(CalendarEventResponse.serializer()),
        failure = "Couldn’t create the Calendar event",
    )

    /**
     * Sends the whole patch request as the body and decodes the updated event from the reply.
     */
    fun patchEvent(patch: CalendarEventPatchRequest) = Route(
        method = "PATCH",
        segments = listOf("calendar", "event"),
        body = json(CalendarEventPatchRequest.serializer(), patch),
        answer = Answer.Wire(CalendarEventResponse.serializer()),
        failure = "Couldn’t update the Calendar event",
    )

    /** Answer an invitation. */
    fun respond(reply: CalendarEventRespondRequest) = Route(
        method = "POST",
        segments = listOf("calendar", "event", "respond"),
        body = json(CalendarEventRespondRequest.serializer(), reply),
        answer = Answer.Wire(CalendarEventResponse.serializer()),
        failure = "Couldn’t send your reply",
    )

    /**
     * Sends the delete request as a JSON body on a DELETE. `Answer.None` means no reply body is
     * decoded, as with `discardPending`.
     */
    fun deleteEvent(delete: CalendarEventDeleteRequest) = Route(
        method = "DELETE",
        segments = listOf("calendar", "event"),
        body = json(CalendarEventDeleteRequest.serializer(), delete),
        answer = Answer.None,
        failure = "Couldn’t delete the Calendar event",
    )

    /**
     * Posts the exchange request and reads back a `CalendarStatus`, the same type the `status`
     * route returns.
     */
    fun connectAndroid(exchange: CalendarAndroidExchangeRequest) = Route(
        method = "POST",
        segments = listOf("calendar", "connect", "android"),
        body = json(CalendarAndroidExchangeRequest.serializer(), exchange),
        answer = Answer.Wire(CalendarStatus.serializer()),
        failure = CONNECT_FAILED,
    )

    /**
     * Takes the same request type as `connectAndroid` but posts under `calendar/accounts`, decodes
     * a `CalendarAccountResponse`, and uses the add-account failure message.
     */
    fun connectAccountAndroid(exchange: CalendarAndroidExchangeRequest) = Route(
        method = "POST",
        segments = listOf("calendar", "accounts", "connect", "android"),
        body = json(CalendarAndroidExchangeRequest.serializer(), exchange),
        answer = Answer.Wire(CalendarAccountResponse.serializer()),
        failure = ADD_ACCOUNT_FAILED,
    )
}
