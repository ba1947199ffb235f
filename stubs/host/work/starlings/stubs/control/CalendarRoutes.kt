/*
 * Stand-in control service: the calendar routes. Google Calendar can't be reached here, so the
 * service keeps each member's Google side itself, in memory: connecting (any one-time server auth
 * code from the Google sign-in stand-in connects the member's own Google account, or adds another),
 * calendars, events with guests and replies (an invited member sees the event on their own
 * calendar), repeating series (seeded with [calendarSeries]), free/busy across members, moves and
 * deletes. Beside it: calendar preferences, ICS subscriptions (fetched and read from their URL),
 * booking hours and the open slots they give, booking links, quick add read by a small grammar, and
 * the Work desk's dated tasks and project goals (milestones) for the calendar's work layers.
 */
package work.starlings.stubs.control

import java.net.URI
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import java.util.WeakHashMap
import work.starlings.android.MeetingPlatforms
import work.starlings.contracts.CalendarWorkItemsResponse
import work.starlings.contracts.CrmWorkItemKind
import work.starlings.contracts.CrmWorkItem
import work.starlings.contracts.BookingDayHours
import work.starlings.contracts.BookingSettingsResponse
import work.starlings.contracts.BookingSettingsUpdate
import work.starlings.contracts.BookingWeeklyHours
import work.starlings.contracts.CalendarAccount
import work.starlings.contracts.CalendarAccountListResponse
import work.starlings.contracts.CalendarAccountResponse
import work.starlings.contracts.CalendarAndroidClient
import work.starlings.contracts.CalendarAndroidExchangeRequest
import work.starlings.contracts.CalendarAttendeeStatus
import work.starlings.contracts.CalendarAttendeeWire
import work.starlings.contracts.CalendarAvailabilityBlock
import work.starlings.contracts.CalendarAvailabilityResponse
import work.starlings.contracts.CalendarBookingMintRequest
import work.starlings.contracts.CalendarBookingMintResponse
import work.starlings.contracts.CalendarBusyInterval
import work.starlings.contracts.CalendarEventCreateRequest
import work.starlings.contracts.CalendarEventDeleteRequest
import work.starlings.contracts.CalendarEventMoveRequest
import work.starlings.contracts.CalendarEventPatchRequest
import work.starlings.contracts.CalendarEventRespondRequest
import work.starlings.contracts.CalendarEventResponse
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CalendarEventsResponse
import work.starlings.contracts.CalendarFreeBusyPerson
import work.starlings.contracts.CalendarFreeBusyRequest
import work.starlings.contracts.CalendarFreeBusyResponse
import work.starlings.contracts.CalendarPreferencesResponse
import work.starlings.contracts.CalendarPreferencesUpdate
import work.starlings.contracts.CalendarQuickAddDraftWire
import work.starlings.contracts.CalendarQuickAddRequest
import work.starlings.contracts.CalendarQuickAddResponse
import work.starlings.contracts.CalendarQuickAddResponseSource
import work.starlings.contracts.CalendarSemanticRole
import work.starlings.contracts.CalendarStatus
import work.starlings.contracts.CalendarSubscription
import work.starlings.contracts.CalendarSubscriptionCreateRequest
import work.starlings.contracts.CalendarSubscriptionListResponse
import work.starlings.contracts.CalendarSubscriptionResponse
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.GoalStatus
import work.starlings.contracts.GoogleCalendarListEntry
import work.starlings.contracts.GoogleCalendarListResponse
import work.starlings.contracts.Patch
import work.starlings.contracts.SubscriptionEventSummary
import work.starlings.contracts.SubscriptionEventsResponse
import work.starlings.contracts.UpcomingPreferencesWire
import work.starlings.stubs.control.ControlService.Owner
import work.starlings.stubs.control.ControlService.Refused

/** One stored Google event; a series repeats every [everyDays] days, [count] times. */
class CalendarEntry(
    val id: String,
    var calendarId: String,
    val organizer: String,
    var title: String,
    var start: Instant,
    var end: Instant,
    var allDay: Boolean = false,
    var location: String = "",
    var description: String = "",
    var joinUrl: String = "",
    var roomSlug: String = "",
    var timeZone: String? = null,
    var travelMinutes: Long? = null,
    /** Guests by address, with their reply. */
    val guests: MutableMap<String, String> = linkedMapOf(),
    var everyDays: Int = 0,
    var count: Int = 0,
    /** The occurrences (by index) deleted or edited apart from the series. */
    val skipped: MutableSet<Int> = mutableSetOf(),
    /** For an occurrence edited apart: the series it came from. */
    val seriesId: String = "",
)

/** One member's Google side and calendar settings. */
class CalendarBook(val owner: Owner) {
    val accounts = mutableListOf<CalendarAccount>()
    val calendars = mutableListOf<GoogleCalendarListEntry>()
    var preferences = CalendarPreferencesResponse(
        emptyList(), null, emptyList(), emptyList(), emptyList(), false, emptyMap(), UpcomingPreferencesWire(7, 3, true),
    )
    val subscriptions = mutableListOf<CalendarSubscription>()
    var booking = BookingSettingsResponse(
        false, 30, 0, 12, 60, 30, "UTC",
        BookingWeeklyHours(workday(), workday(), workday(), workday(), workday(), closed(), closed()),
    )
    val connected: Boolean get() = accounts.isNotEmpty()
    val primary: GoogleCalendarListEntry? get() = calendars.firstOrNull { it.primary && it.accountId == accounts.firstOrNull()?.id }

    private fun workday() = BookingDayHours(true, 9 * 60, 17 * 60)
    private fun closed() = BookingDayHours(false, 9 * 60, 17 * 60)
}

/** The calendar data of every service: members' books and all events. */
class CalendarData {
    val books = mutableMapOf<String, CalendarBook>()
    val events = mutableListOf<CalendarEntry>()
    val usedCodes = mutableSetOf<String>()
    fun book(owner: Owner): CalendarBook = books.getOrPut(owner.sub) { CalendarBook(owner) }
}

private val calendarData = WeakHashMap<ControlService, CalendarData>()

/** This service's calendar data. */
val ControlService.calendar: CalendarData get() = synchronized(calendarData) { calendarData.getOrPut(this) { CalendarData() } }

/** Seeds a repeating series on [owner]'s primary calendar, as Google would hold one. */
fun ControlService.calendarSeries(owner: Owner, title: String, start: Instant, minutes: Long, everyDays: Int, count: Int): CalendarEntry {
    val primary = calendar.book(owner).primary ?: throw IllegalStateException("Google is not connected")
    return CalendarEntry(UUID.randomUUID().toString().take(12), primary.id, owner.email, title, start, start.plusSeconds(minutes * 60),
        everyDays = everyDays, count = count).also { calendar.events += it }
}

private val wireTime: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC)
private val palette = listOf("#4285F4", "#0B8043", "#F4511E", "#8E24AA", "#E67C73", "#F6BF26")

fun ControlService.calendarRoutes() {
    val data = calendar

    route("GET", "/api/calendar/status") { call ->
        val book = data.book(call.signedIn)
        json(CalendarStatus.serializer(), status(book))
    }
    route("GET", "/api/calendar/connect/android") {
        json(CalendarAndroidClient.serializer(), CalendarAndroidClient("starlings-standin.apps.googleusercontent.com"))
    }
    route("POST", "/api/calendar/connect/android") { call ->
        val book = data.book(call.signedIn)
        redeem(data, call.read(CalendarAndroidExchangeRequest.serializer()))
        if (!book.connected) addAccount(book, call.signedIn.email)
        json(CalendarStatus.serializer(), status(book))
    }
    route("POST", "/api/calendar/accounts/connect/android") { call ->
        val book = data.book(call.signedIn)
        redeem(data, call.read(CalendarAndroidExchangeRequest.serializer()))
        val local = call.signedIn.email.substringBefore('@')
        val account = addAccount(book, "$local+${book.accounts.size + 1}@${call.signedIn.email.substringAfter('@')}")
        json(CalendarAccountResponse.serializer(), CalendarAccountResponse(account, book.calendars.filter { it.accountId == account.id }))
    }
    route("GET", "/api/calendar/accounts") { call ->
        json(CalendarAccountListResponse.serializer(), CalendarAccountListResponse(data.book(call.signedIn).accounts))
    }
    route("DELETE", "/api/calendar/accounts/{id}") { call ->
        val book = data.book(call.signedIn)
        val account = book.accounts.firstOrNull { it.id == call.param("id") && !it.primary }
            ?: throw Refused(404, ControlErrorCodeValue.CALENDAR_WRONG_ACCOUNT, "That account isn’t connected")
        book.accounts -= account
        val gone = book.calendars.filter { it.accountId == account.id }.map { it.id }.toSet()
        book.calendars.removeAll { it.id in gone }
        data.events.removeAll { it.calendarId in gone }
        empty()
    }
    route("GET", "/api/calendar/calendars") { call ->
        json(GoogleCalendarListResponse.serializer(), GoogleCalendarListResponse(google(data.book(call.signedIn)).calendars))
    }

    route("GET", "/api/calendar/preferences") { call ->
        json(CalendarPreferencesResponse.serializer(), data.book(call.signedIn).preferences)
    }
    route("PUT", "/api/calendar/preferences") { call ->
        val book = data.book(call.signedIn)
        val update = call.read(CalendarPreferencesUpdate.serializer())
        val was = book.preferences
        book.preferences = was.copy(
            selectedCalendarIds = update.selectedCalendarIds ?: was.selectedCalendarIds,
            upcomingExcludedSubscriptionIds = update.upcomingExcludedSubscriptionIds ?: was.upcomingExcludedSubscriptionIds,
            hiddenCalendarKeys = update.hiddenCalendarKeys ?: was.hiddenCalendarKeys,
            disabledCalendarKeys = update.disabledCalendarKeys ?: was.disabledCalendarKeys,
            demotedEventKeys = update.demotedEventKeys ?: was.demotedEventKeys,
            includesLocalCalendars = update.includesLocalCalendars ?: was.includesLocalCalendars,
            eventSubjects = update.eventSubjects ?: was.eventSubjects,
            upcoming = update.upcoming ?: was.upcoming,
        )
        json(CalendarPreferencesResponse.serializer(), book.preferences)
    }

    route("GET", "/api/calendar/events") { call ->
        val owner = call.signedIn
        val from = instant(call.query("time_min")) ?: throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "time_min is required")
        val to = instant(call.query("time_max")) ?: throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "time_max is required")
        json(CalendarEventsResponse.serializer(), CalendarEventsResponse(seen(data, owner, from, to)))
    }
    route("GET", "/api/calendar/upcoming") { call ->
        val owner = call.signedIn
        if (!data.book(owner).connected) throw Refused(409, ControlErrorCodeValue.CALENDAR_NOT_CONNECTED, "Google Calendar is not connected")
        val now = Instant.ofEpochSecond(nowSeconds())
        val hours = call.query("hours")?.toLongOrNull() ?: 24
        // Upcoming names the member's primary calendar "primary", as Home's agenda reads it.
        val primary = data.book(owner).primary?.id
        json(CalendarEventsResponse.serializer(), CalendarEventsResponse(seen(data, owner, now, now.plusSeconds(hours * 3600))
            .map { if (it.calendarId == primary) it.copy(calendarId = "primary") else it }))
    }
    route("POST", "/api/calendar/events") { call ->
        val owner = call.signedIn
        val book = data.book(owner)
        val create = call.read(CalendarEventCreateRequest.serializer())
        val calendar = writable(book, create.calendarId ?: book.primary?.id)
        val entry = CalendarEntry(
            UUID.randomUUID().toString().take(12), calendar.id, calendar.accountEmail, create.title.orEmpty(),
            instant(create.start) ?: bad("start"), instant(create.end) ?: bad("end"),
            allDay = create.allDay == true, location = create.location.orEmpty(), description = create.description.orEmpty(),
            joinUrl = create.joinUrl.orEmpty(), roomSlug = create.roomSlug.orEmpty(), timeZone = create.timeZone,
            travelMinutes = (create.travelTimeMinutes as? Patch.Value)?.value,
        )
        invite(entry, create.attendees.orEmpty())
        data.events += entry
        json(CalendarEventResponse.serializer(), CalendarEventResponse(wire(data, owner, entry, null)))
    }
    route("PATCH", "/api/calendar/event") { call ->
        val owner = call.signedIn
        val patch = call.read(CalendarEventPatchRequest.serializer())
        val (entry, index) = organized(data, owner, patch.eventId)
        // An edit of one occurrence of a series stands apart from it from now on.
        val target = if (index != null) {
            entry.skipped += index
            occurrence(entry, index).also { data.events += it }
        } else entry
        patch.summary?.let { target.title = it }
        patch.start?.let { new -> instant(new)?.let { start ->
            if (target.everyDays > 0) {
                // A series keeps its first day and takes the new time of day and length.
                val zone = ZoneId.of(target.timeZone ?: "UTC")
                val day = target.start.atZone(zone).toLocalDate()
                val length = Duration.between(start, instant(patch.end) ?: start.plus(Duration.between(target.start, target.end)))
                target.start = day.atTime(start.atZone(zone).toLocalTime()).atZone(zone).toInstant()
                target.end = target.start.plus(length)
            } else {
                target.end = instant(patch.end) ?: start.plus(Duration.between(target.start, target.end))
                target.start = start
            }
        } }
        patch.attendees?.let { emails ->
            target.guests.keys.retainAll(emails.map { it.lowercase() }.toSet() + target.organizer)
            invite(target, emails)
        }
        patch.description?.let { target.description = it }
        patch.location?.let { target.location = it }
        patch.timeZone?.let { target.timeZone = it }
        patch.conferenceLink?.let { target.joinUrl = it }
        patch.room?.let { target.roomSlug = it }
        when (val travel = patch.travelTime) {
            is Patch.Value -> target.travelMinutes = travel.value
            Patch.Null -> target.travelMinutes = null
            Patch.Omit -> Unit
        }
        json(CalendarEventResponse.serializer(), CalendarEventResponse(wire(data, owner, target, null)))
    }
    route("DELETE", "/api/calendar/event") { call ->
        val owner = call.signedIn
        val delete = call.read(CalendarEventDeleteRequest.serializer())
        val (entry, index) = organized(data, owner, delete.googleEventID)
        if (index != null) entry.skipped += index else data.events.removeAll { it === entry || it.seriesId == entry.id }
        empty()
    }
    route("POST", "/api/calendar/event/respond") { call ->
        val owner = call.signedIn
        val reply = call.read(CalendarEventRespondRequest.serializer())
        // An invitation only the Work inbox holds (WorkRoutes) is answered there.
        val (entry, index) = find(data, reply.eventId) ?: return@route answerInvitation(work, reply)
        if (owner.email !in entry.guests) throw Refused(403, ControlErrorCodeValue.CALENDAR_NOT_INVITED, "You’re not invited to that event")
        entry.guests[owner.email] = reply.response.value
        json(CalendarEventResponse.serializer(), CalendarEventResponse(wire(data, owner, entry, index)))
    }
    route("POST", "/api/calendar/event/move") { call ->
        val owner = call.signedIn
        val move = call.read(CalendarEventMoveRequest.serializer())
        val book = data.book(owner)
        val (entry, _) = organized(data, owner, move.eventId)
        val target = writable(book, move.targetCalendarId)
        if (book.calendars.first { it.id == entry.calendarId }.accountId != target.accountId) {
            throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "Events move only between calendars of one account")
        }
        entry.calendarId = target.id
        json(CalendarEventResponse.serializer(), CalendarEventResponse(wire(data, owner, entry, null)))
    }
    route("POST", "/api/calendar/free-busy") { call ->
        val ask = call.read(CalendarFreeBusyRequest.serializer())
        val from = instant(ask.timeMin) ?: bad("time_min")
        val to = instant(ask.timeMax) ?: bad("time_max")
        val people = ask.emails.map { email ->
            val member = members.firstOrNull { it.email.equals(email, ignoreCase = true) }
            if (member == null || !data.book(member).connected) {
                CalendarFreeBusyPerson(email, emptyList(), "notFound")
            } else {
                val busy = busy(data, member, from, to).map { CalendarBusyInterval(wireTime.format(it.first), wireTime.format(it.second)) }
                CalendarFreeBusyPerson(email, busy, "")
            }
        }
        json(CalendarFreeBusyResponse.serializer(), CalendarFreeBusyResponse(people))
    }

    route("GET", "/api/calendar/subscriptions") { call ->
        json(CalendarSubscriptionListResponse.serializer(), CalendarSubscriptionListResponse(data.book(call.signedIn).subscriptions))
    }
    route("POST", "/api/calendar/subscriptions") { call ->
        val book = data.book(call.signedIn)
        val create = call.read(CalendarSubscriptionCreateRequest.serializer())
        val feed = runCatching { Feed.read(create.url) }.getOrNull()
            ?: throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "Couldn’t read a calendar at that address")
        val subscription = CalendarSubscription(
            UUID.randomUUID().toString().take(12), create.url, create.title ?: feed.title ?: URI(create.url).path.substringAfterLast('/'),
            create.color ?: palette[(book.subscriptions.size + 2) % palette.size], nowSeconds(),
        )
        book.subscriptions += subscription
        json(CalendarSubscriptionResponse.serializer(), CalendarSubscriptionResponse(subscription))
    }
    route("DELETE", "/api/calendar/subscriptions/{id}") { call ->
        val book = data.book(call.signedIn)
        if (!book.subscriptions.removeAll { it.id == call.param("id") }) throw Refused(404, null, "No such subscription")
        empty()
    }
    route("GET", "/api/calendar/subscriptions/events") { call ->
        val book = data.book(call.signedIn)
        val from = instant(call.query("time_min")) ?: bad("time_min")
        val to = instant(call.query("time_max")) ?: bad("time_max")
        val events = book.subscriptions.flatMap { subscription ->
            runCatching { Feed.read(subscription.url) }.getOrNull()?.events.orEmpty()
                .filter { it.start < to && it.end > from }
                .map { SubscriptionEventSummary(it.uid, subscription.id, it.title, it.startText, it.endText, it.allDay, it.location, it.description, it.url, it.recurring) }
        }
        json(SubscriptionEventsResponse.serializer(), SubscriptionEventsResponse(events))
    }

    route("GET", "/api/calendar/booking-settings") { call ->
        json(BookingSettingsResponse.serializer(), data.book(call.signedIn).booking)
    }
    route("PUT", "/api/calendar/booking-settings") { call ->
        val book = data.book(call.signedIn)
        val update = call.read(BookingSettingsUpdate.serializer())
        runCatching { ZoneId.of(update.timezone) }.getOrNull() ?: bad("timezone")
        book.booking = BookingSettingsResponse(
            update.active, update.durationMinutes, update.bufferMinutes, update.minNoticeHours, update.maxBookingDays,
            update.slotStepMinutes, update.timezone, update.weeklyHours, book.booking.room, nowSeconds(),
        )
        json(BookingSettingsResponse.serializer(), book.booking)
    }
    // The Work desk's tasks due within the days asked for, and its projects' goals dated within them as
    // milestones; finished ones only when asked.
    route("GET", "/api/calendar/work-items") { call ->
        val days = LocalDate.parse(call.query("start") ?: bad("start"))..LocalDate.parse(call.query("end") ?: bad("end"))
        val items = work.tasks.values.filter { task ->
            task.dueDate?.let { LocalDate.parse(it.take(10)) in days } == true &&
                (call.query("include_done") == "true" || task.status !in setOf("completed", "done"))
        }.map { task ->
            CrmWorkItem(
                task.id, CrmWorkItemKind.TASK, task.title, task.status, task.dueDate, task.notes, task.assigneeName,
                task.assigneeEmail.equals(call.signedIn.email, true), task.projectId,
                work.subjects.firstOrNull { it.id == task.projectId }?.title, task.leadId, task.eventId, null, task.organizationId,
            )
        } + work.goals.filter { (_, goal) ->
            goal.targetDate?.let { LocalDate.parse(it.take(10)) in days } == true && (call.query("include_done") == "true" || goal.status == GoalStatus.OPEN)
        }.map { (project, goal) ->
            CrmWorkItem(goal.id, CrmWorkItemKind.MILESTONE, goal.title, goal.status.value, goal.targetDate, null, goal.ownerName,
                projectId = project, projectTitle = work.subjects.firstOrNull { it.id == project }?.title)
        }
        json(CalendarWorkItemsResponse.serializer(), CalendarWorkItemsResponse(items))
    }
    route("GET", "/api/calendar/availability") { call ->
        val owner = call.signedIn
        val booking = data.book(owner).booking
        val from = LocalDate.parse(call.query("from") ?: bad("from"))
        val to = LocalDate.parse(call.query("to") ?: bad("to"))
        val blocks = if (!booking.active) emptyList() else {
            val zone = ZoneId.of(booking.timezone ?: "UTC")
            val hours = booking.weeklyHours
            val open = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.mapNotNull { day ->
                val hoursToday = hours?.let { weekday(it, day.dayOfWeek) }?.takeIf { it.enabled } ?: return@mapNotNull null
                day.atStartOfDay(zone).plusMinutes(hoursToday.startMinute).toInstant() to
                    day.atStartOfDay(zone).plusMinutes(hoursToday.endMinute).toInstant()
            }.toList()
            // Open hours less the owner's busy time.
            val busy = busy(data, owner, from.atStartOfDay(zone).toInstant(), to.plusDays(1).atStartOfDay(zone).toInstant())
            open.flatMap { (start, end) ->
                busy.fold(listOf(start to end)) { spans, (bs, be) ->
                    spans.flatMap { (s, e) -> listOf(s to minOf(e, bs), maxOf(s, be) to e).filter { it.first < it.second } }
                }
            }.map { CalendarAvailabilityBlock(wireTime.format(it.first), wireTime.format(it.second)) }
        }
        json(CalendarAvailabilityResponse.serializer(), CalendarAvailabilityResponse(blocks))
    }
    route("POST", "/api/calendar/booking-token") { call ->
        val mint = call.read(CalendarBookingMintRequest.serializer())
        val token = UUID.randomUUID().toString().replace("-", "")
        json(CalendarBookingMintResponse.serializer(), CalendarBookingMintResponse(token, "$origin/room/${mint.roomSlug}?booking=$token"))
    }
    route("POST", "/api/calendar/quick-add") { call ->
        val ask = call.read(CalendarQuickAddRequest.serializer())
        val now = LocalDateTime.parse(ask.now)
        json(CalendarQuickAddResponse.serializer(), CalendarQuickAddResponse(QuickAddGrammar.read(ask.sentence, now, ask.defaultDurationMinutes ?: 30), CalendarQuickAddResponseSource.GRAMMAR))
    }
}

/** Answers an invitation kept by the Work desk, as its own route would. */
private fun ControlService.answerInvitation(desk: WorkDesk, reply: CalendarEventRespondRequest): mockwebserver3.MockResponse {
    val event = desk.events.values.firstOrNull { it.calendarId == reply.calendarId && it.id.substringAfter(':') == reply.eventId.substringAfter(':') }
        ?: throw Refused(404, ControlErrorCodeValue.CALENDAR_EVENT_NOT_FOUND, "That event is gone")
    val answered = event.copy(attendees = event.attendees.map { if (it.isSelf) it.copy(status = CalendarAttendeeStatus(reply.response.value)) else it })
    desk.events[event.id] = answered
    return json(CalendarEventResponse.serializer(), CalendarEventResponse(answered))
}

private fun bad(field: String): Nothing = throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "$field is missing or unreadable")

private fun instant(text: String?): Instant? = text?.let {
    runCatching { Instant.parse(it) }.getOrNull()
        ?: runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull()
        ?: runCatching { LocalDate.parse(it).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
}

/** A one-time code from Google's sign-in is redeemed once. */
private fun redeem(data: CalendarData, exchange: CalendarAndroidExchangeRequest) {
    // Any code that is not blank and not yet used here is accepted, and each one is remembered for
    // the life of the service. Google's token endpoint only redeems codes that Google itself
    // issued for the app's client, and those codes expire shortly after sign-in. No call to Google
    // is made, so nothing about the account is checked.
    val code = exchange.serverAuthCode.trim()
    if (code.isEmpty() || !data.usedCodes.add(code)) {
        throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "Google didn’t accept that sign-in. Try again.")
    }
}

/** Connects [email]'s Google account to [book], with its primary calendar. */
fun ControlService.addAccount(book: CalendarBook, email: String): CalendarAccount {
    val account = CalendarAccount(UUID.randomUUID().toString().take(8), email, nowSeconds(), book.accounts.isEmpty(), true)
    book.accounts += account
    book.calendars += GoogleCalendarListEntry(email, email, true, true, true, account.id, email, palette[book.calendars.size % palette.size])
    return account
}

private fun status(book: CalendarBook) = CalendarStatus(book.connected, book.accounts.firstOrNull()?.email, book.subscriptions.isNotEmpty(), null)

/** The member's calendars; those chosen for Upcoming are selected (all, until a choice is saved). */
private fun google(book: CalendarBook) = GoogleCalendarListResponse(book.calendars.map { calendar ->
    calendar.copy(selected = book.preferences.selectedCalendarIds.let { it.isEmpty() || calendar.id in it })
})

private fun writable(book: CalendarBook, id: String?): GoogleCalendarListEntry =
    book.calendars.firstOrNull { it.id == id && it.writable }
        ?: throw Refused(if (book.connected) 403 else 409, if (book.connected) ControlErrorCodeValue.CALENDAR_FAILED else ControlErrorCodeValue.CALENDAR_NOT_CONNECTED, "That calendar can’t take events")

private fun invite(entry: CalendarEntry, emails: List<String>) {
    val guests = emails.map { it.trim().lowercase() }.filter { '@' in it }
    if (guests.isEmpty()) return
    entry.guests.putIfAbsent(entry.organizer, "accepted")
    guests.forEach { entry.guests.putIfAbsent(it, "needsAction") }
}

/** The event (or one occurrence of a series, by index) with this id, bare or as on the wire ("cal1:ev9"). */
private fun find(data: CalendarData, wireId: String): Pair<CalendarEntry, Int?>? {
    val id = wireId.substringAfterLast(':')
    data.events.firstOrNull { it.id == id }?.let { return it to null }
    val series = id.substringBeforeLast('_')
    val index = id.substringAfterLast('_', "").toIntOrNull() ?: return null
    return data.events.firstOrNull { it.id == series && it.everyDays > 0 && index in 0 until it.count && index !in it.skipped }?.let { it to index }
}

/** An event the member may change: one on their own calendars. */
private fun organized(data: CalendarData, owner: Owner, id: String): Pair<CalendarEntry, Int?> {
    val found = find(data, id) ?: throw Refused(404, ControlErrorCodeValue.CALENDAR_EVENT_NOT_FOUND, "That event is gone")
    if (data.book(owner).calendars.none { it.id == found.first.calendarId }) {
        throw Refused(403, ControlErrorCodeValue.CALENDAR_FAILED, "Only the organizer can change that event")
    }
    return found
}

/** Occurrence [index] of a series as an event of its own. */
private fun occurrence(series: CalendarEntry, index: Int): CalendarEntry {
    val zone = ZoneId.of(series.timeZone ?: "UTC")
    val start = series.start.atZone(zone).plusDays(index.toLong() * series.everyDays).toInstant()
    return CalendarEntry(
        "${series.id}_$index", series.calendarId, series.organizer, series.title, start,
        start.plus(Duration.between(series.start, series.end)), series.allDay, series.location, series.description,
        series.joinUrl, series.roomSlug, series.timeZone, series.travelMinutes, LinkedHashMap(series.guests), seriesId = series.id,
    )
}

/** Every occurrence of the events [owner] sees (on their calendars, or as a guest) overlapping the range. */
private fun visible(data: CalendarData, owner: Owner, from: Instant, to: Instant): List<Pair<CalendarEntry, Int?>> {
    val own = data.book(owner).calendars.map { it.id }.toSet()
    return data.events.filter { it.calendarId in own || owner.email in it.guests }.flatMap { entry ->
        if (entry.everyDays == 0) listOf(entry to null)
        else (0 until entry.count).filter { it !in entry.skipped }.map { entry to it }
    }.filter { (entry, index) ->
        val one = if (index == null) entry else occurrence(entry, index)
        one.start < to && one.end > from
    }
}

private fun ControlService.seen(data: CalendarData, owner: Owner, from: Instant, to: Instant): List<CalendarEventWire> =
    visible(data, owner, from, to).map { (entry, index) -> wire(data, owner, entry, index) }.sortedBy { it.start }

/** The member's busy time: events they keep or haven't declined. */
private fun busy(data: CalendarData, owner: Owner, from: Instant, to: Instant): List<Pair<Instant, Instant>> =
    visible(data, owner, from, to).map { (entry, index) -> if (index == null) entry else occurrence(entry, index) }
        .filter { !it.allDay && it.guests[owner.email] != "declined" }
        .map { it.start to it.end }
        .sortedBy { it.first }

/** The event as [viewer] sees it: on their own calendar, or on their primary one as a guest. */
private fun ControlService.wire(data: CalendarData, viewer: Owner, entry: CalendarEntry, index: Int?): CalendarEventWire {
    val one = if (index == null) entry else occurrence(entry, index)
    val book = data.book(viewer)
    val calendarId = if (book.calendars.any { it.id == one.calendarId }) one.calendarId else book.primary?.id ?: one.calendarId
    val zone = ZoneId.of(one.timeZone ?: "UTC")
    fun time(at: Instant) = if (one.allDay) at.atZone(zone).toLocalDate().toString() else wireTime.format(at)
    // A room event is the app's own meeting, joined at its room; another takes its platform from its join link.
    val link = one.joinUrl.ifEmpty { if (one.roomSlug.isNotEmpty()) "$origin/room/${one.roomSlug}" else "" }
    // Its id on the wire carries its calendar ("cal1:ev9"), so Home and Calendar file and hide it under one key.
    val key = "event:g:$calendarId:${one.id}"
    return CalendarEventWire(
        id = "$calendarId:${one.id}", calendarId = calendarId, calendarSummary = book.calendars.firstOrNull { it.id == calendarId }?.summary.orEmpty(),
        htmlLink = "", title = one.title, start = time(one.start), end = time(one.end),
        joinUrl = link, roomSlug = one.roomSlug, isMeetEvent = one.roomSlug.isNotEmpty(),
        attendees = one.guests.map { (email, status) ->
            CalendarAttendeeWire(email.substringBefore('@'), email, null, null, CalendarAttendeeStatus(status), false, email == viewer.email)
        },
        organizerSelf = one.organizer == viewer.email || book.calendars.any { it.id == one.calendarId },
        platform = MeetingPlatforms.inferred(link, "", one.roomSlug, emptyList()),
        conferenceUrl = "", allDay = one.allDay,
        recurringEventId = if (index != null) entry.id else one.seriesId,
        recurring = index != null || one.seriesId.isNotEmpty(),
        description = one.description, location = one.location, startTimeZone = one.timeZone,
        travelTimeMinutes = one.travelMinutes, demoted = key in book.preferences.demotedEventKeys,
        calendarRole = CalendarSemanticRole.ORDINARY, subject = book.preferences.eventSubjects[key],
    )
}

private fun weekday(hours: BookingWeeklyHours, day: DayOfWeek): BookingDayHours = when (day) {
    DayOfWeek.MONDAY -> hours.mon
    DayOfWeek.TUESDAY -> hours.tue
    DayOfWeek.WEDNESDAY -> hours.wed
    DayOfWeek.THURSDAY -> hours.thu
    DayOfWeek.FRIDAY -> hours.fri
    DayOfWeek.SATURDAY -> hours.sat
    DayOfWeek.SUNDAY -> hours.sun
}

/** An ICS feed read from its URL (http, https or file): its name and events. */
private class Feed(val title: String?, val events: List<Event>) {
    class Event(
        val uid: String, val title: String, val start: Instant, val end: Instant, val startText: String, val endText: String,
        val allDay: Boolean, val location: String, val description: String, val url: String, val recurring: Boolean,
    )

    companion object {
        fun read(address: String): Feed {
            val text = URI(address).toURL().openStream().use { it.readBytes().decodeToString() }
            // Folded lines continue with a leading space.
            val lines = text.replace("\r\n ", "").replace("\n ", "").lines().map { it.trimEnd('\r') }
            require(lines.any { it == "BEGIN:VCALENDAR" })
            val title = lines.firstOrNull { it.startsWith("X-WR-CALNAME:") }?.substringAfter(':')
            val events = mutableListOf<Event>()
            var fields: MutableMap<String, String>? = null
            for (line in lines) {
                when {
                    line == "BEGIN:VEVENT" -> fields = mutableMapOf()
                    line == "END:VEVENT" -> fields?.let { event(it)?.let(events::add) }.also { fields = null }
                    fields != null && ':' in line -> {
                        val (key, value) = line.split(':', limit = 2)
                        fields[key.substringBefore(';')] = value
                        if (key.startsWith("DTSTART") || key.startsWith("DTEND")) {
                            // Only the TZID parameter is kept from DTSTART and DTEND. Other
                            // parameters, such as VALUE=DATE, are dropped, so all-day is inferred
                            // from the value's length alone.
                            fields[key.substringBefore(';') + "_TZ"] = key.substringAfter("TZID=", "").substringBefore(';')
                        }
                    }
                }
            }
            return Feed(title, events)
        }

        private fun event(f: Map<String, String>): Event? {
            val startRaw = f["DTSTART"] ?: return null
            val allDay = startRaw.length == 8
            val start = time(startRaw, f["DTSTART_TZ"].orEmpty()) ?: return null
            // With no DTEND, a timed event is given one hour here. Under the iCalendar standard, a
            // timed event with no DTEND ends at its start, and the DURATION property, which this
            // reader ignores, can set its length instead. For a date-only start, the one day used
            // here matches the standard.
            val end = f["DTEND"]?.let { time(it, f["DTEND_TZ"].orEmpty()) } ?: start.plusSeconds(if (allDay) 86_400 else 3_600)
            fun text(at: Instant) = if (allDay) at.atZone(ZoneOffset.UTC).toLocalDate().toString() else wireTime.format(at)
            // Only \n, \, and \; are unescaped. The iCalendar standard also defines \N and an
            // escaped backslash, and those pass through here unchanged.
            fun unescape(value: String?) = value.orEmpty().replace("\\n", "\n").replace("\\,", ",").replace("\\;", ";")
            // An event with an RRULE is listed once, at its DTSTART, and only flagged as
            // recurring. The iCalendar standard makes it a repeating set, so later occurrences
            // within the asked range don't appear here. EXDATE and RDATE are ignored as well.
            return Event(
                f["UID"] ?: UUID.randomUUID().toString(), unescape(f["SUMMARY"]), start, end, text(start), text(end), allDay,
                unescape(f["LOCATION"]), unescape(f["DESCRIPTION"]), f["URL"].orEmpty(), f.containsKey("RRULE"),
            )
        }

        private fun time(value: String, zone: String): Instant? = runCatching {
            if (value.length == 8) {
                LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneOffset.UTC).toInstant()
            } else {
                val local = LocalDateTime.parse(value.removeSuffix("Z"), DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss"))
                // A TZID is looked up only as a Java zone id, and any VTIMEZONE definitions in the
                // feed are not read. If ZoneId.of throws, time gives null and the whole event is
                // dropped, whereas the iCalendar standard resolves a TZID against the feed's own
                // VTIMEZONE components.
                local.atZone(if (value.endsWith("Z") || zone.isEmpty()) ZoneOffset.UTC else ZoneId.of(zone)).toInstant()
            }
        }.getOrNull()
    }
}

/**
 * Quick add's grammar: a day (today, tomorrow, a weekday, or yyyy-mm-dd), a time (3pm, 15:30,
 * noon), a length (for 45 minutes, for 2 hours), guests (addresses, and names after "with"), a
 * place (after "at" or "in") and the rest as the title. Times are the sender's wall clock.
 */
internal object QuickAddGrammar {
    private val email = Regex("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")
    private val time = Regex("\\b(?:at\\s+)?(noon|(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)|(\\d{1,2}):(\\d{2}))\\b", RegexOption.IGNORE_CASE)
    private val length = Regex("\\bfor\\s+(\\d+)\\s*(minutes?|mins?|hours?|hrs?|h)\\b", RegexOption.IGNORE_CASE)
    private val isoDay = Regex("\\b(?:on\\s+)?(\\d{4}-\\d{2}-\\d{2})\\b")
    private val relative = Regex("\\b(today|tomorrow)\\b", RegexOption.IGNORE_CASE)
    private val weekday = Regex("\\b(?:on\\s+|next\\s+)?(monday|tuesday|wednesday|thursday|friday|saturday|sunday)\\b", RegexOption.IGNORE_CASE)
    private val with = Regex("\\bwith\\s+([\\p{L} ,]+?)(?=\\s+(?:at|in|on|for|today|tomorrow)\\b|$)", RegexOption.IGNORE_CASE)
    private val place = Regex("\\b(?:at|in)\\s+([\\p{L}][\\p{L}\\d' -]*)$", RegexOption.IGNORE_CASE)
    private val wall = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")

    fun read(sentence: String, now: LocalDateTime, defaultMinutes: Long): CalendarQuickAddDraftWire {
        var rest = sentence
        fun take(regex: Regex): MatchResult? = regex.find(rest)?.also { rest = rest.removeRange(it.range) }

        val invitees = email.findAll(rest).map { it.value.lowercase() }.toMutableList()
        rest = rest.replace(email, "")
        val minutes = take(length)?.let { m ->
            val n = m.groupValues[1].toLong()
            if (m.groupValues[2].startsWith("h", ignoreCase = true)) n * 60 else n
        } ?: defaultMinutes
        val clock = take(time)?.let { m ->
            when {
                m.groupValues[1].equals("noon", ignoreCase = true) -> LocalTime.NOON
                m.groupValues[5].isNotEmpty() -> LocalTime.of(m.groupValues[5].toInt() % 24, m.groupValues[6].toInt())
                else -> {
                    val hour = m.groupValues[2].toInt() % 12 + if (m.groupValues[4].equals("pm", ignoreCase = true)) 12 else 0
                    LocalTime.of(hour, m.groupValues[3].ifEmpty { "0" }.toInt())
                }
            }
        }
        val day = take(isoDay)?.let { LocalDate.parse(it.groupValues[1]) }
            ?: take(relative)?.let { if (it.groupValues[1].equals("today", ignoreCase = true)) now.toLocalDate() else now.toLocalDate().plusDays(1) }
            ?: take(weekday)?.let { now.toLocalDate().with(TemporalAdjusters.next(DayOfWeek.valueOf(it.groupValues[1].uppercase()))) }
        take(with)?.let { m -> m.groupValues[1].split(Regex(",|\\s+and\\s+")).map { it.trim() }.filter { it.isNotEmpty() }.forEach(invitees::add) }
        val location = take(place)?.groupValues?.get(1)?.trim()
        val title = rest.replace(Regex("\\s+"), " ").trim().trim(',', '-').trim()
        val start = when {
            day != null && clock != null -> day.atTime(clock)
            clock != null -> now.toLocalDate().atTime(clock).let { if (it.isBefore(now)) it.plusDays(1) else it }
            else -> null
        }
        return CalendarQuickAddDraftWire(
            title = title,
            start = start?.format(wall) ?: day?.toString(),
            end = start?.plusMinutes(minutes)?.format(wall) ?: day?.plusDays(1)?.toString(),
            allDay = start == null && day != null,
            location = location,
            invitees = invitees,
            confidence = if (start != null) 1.0 else if (day != null) 0.5 else 0.0,
        )
    }
}
