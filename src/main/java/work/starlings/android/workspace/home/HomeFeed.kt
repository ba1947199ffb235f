package work.starlings.android.workspace.home

import work.starlings.android.CalendarKeys
import work.starlings.android.CalendarPeople
import work.starlings.android.RoomLink
import work.starlings.android.Upcoming
import work.starlings.android.UpcomingAttendee
import work.starlings.android.UpcomingEvent
import work.starlings.android.UpcomingPlan
import work.starlings.android.ui.AttendeeFace
import work.starlings.android.ui.AttendeeReply
import work.starlings.contracts.CalendarAttendeeStatus
import work.starlings.contracts.CalendarAttendeeWire
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CalendarMeetingPlatform
import work.starlings.contracts.QuickNote
import work.starlings.contracts.QuickNoteState

/**
 * The pure derivations behind Home's calendar and quick-note rows. No Android/Compose: the attendee→face mapping
 * names only the shell's own [AttendeeFace]/[AttendeeReply] and the attendee/quick-note wire types, so these
 * unit-test without a device.
 */
internal object HomeFeed {
    /** How many open quick notes are shown per page. */
    const val NOTES_PER_PAGE = 5

    /** The URL to open for an event: the conference URL, falling back to the join URL when it is empty. */
    fun launchUrl(e: CalendarEventWire): String = e.conferenceUrl.ifEmpty { e.joinUrl }

    /**
     * Whether the row meets online — a meeting platform AND a URL to open. `platform` alone is not enough: a
     * recognized platform without a link gives nothing to act on.
     */
    fun isVideoMeeting(e: CalendarEventWire): Boolean =
        e.platform != CalendarMeetingPlatform.NONE && launchUrl(e).isNotEmpty()

    /** Whether the meeting is a Starlings room — a platform verdict, independent of whether its link exists. */
    fun isStarlingsRoom(e: CalendarEventWire): Boolean = e.platform == CalendarMeetingPlatform.STARLINGS

    /** The demotion set's key for an event; subscribed calendars (ids starting with "sub:") are keyed apart
     *  ([CalendarKeys.eventDemotion]). */
    fun demotionKey(e: CalendarEventWire): String =
        CalendarKeys.eventDemotion(e.calendarId.startsWith("sub:"), e.id)

    /** The alert miner's view of one event. */
    fun upcoming(e: CalendarEventWire): UpcomingEvent =
        UpcomingEvent(
            id = e.id,
            title = e.title,
            start = e.start,
            end = e.end,
            allDay = e.allDay,
            demoted = e.demoted,
            calendarId = e.calendarId,
            attendees = e.attendees.map { UpcomingAttendee(it.status.value, it.isSelf) },
        )

    /** The original rows an agenda expresses, in the agenda's order; agenda ids without a raw row are skipped. */
    fun rows(
        events: List<UpcomingEvent>,
        raw: List<CalendarEventWire>,
    ): List<CalendarEventWire> {
        // When raw ids repeat, associateBy keeps the last row for each id.
        val byId = raw.associateBy { it.id }
        // The result keeps the agenda's order. An agenda id that repeats yields the same row
        // again, and an id with no raw row is dropped.
        return events.mapNotNull { byId[it.id] }
    }

    /** The alerter's input: video meetings with a parseable start that are not demoted, in the agenda's order. */
    fun alertable(
        plan: UpcomingPlan,
        raw: List<CalendarEventWire>,
    ): List<CalendarEventWire> =
        rows(plan.agenda, raw).filter { isVideoMeeting(it) && Upcoming.parse(it.start) != null && !it.demoted }

    /** Where a video row's action leads. */
    sealed interface JoinTarget {
        /** A Starlings room link. */
        data class Room(
            val link: String,
        ) : JoinTarget

        /** The member's own room, identified by their own slug. */
        data object OwnRoom : JoinTarget

        /** A link opened externally (a third-party meeting, or a Starlings link that does not parse as a room). */
        data class External(
            val url: String,
        ) : JoinTarget
    }

    /**
     * The meeting target: `null` when there is nothing to open (a row that is not a video meeting with a link).
     */
    fun joinTarget(
        e: CalendarEventWire,
        ownSlug: String?,
    ): JoinTarget? {
        // Passing this check guarantees a platform other than NONE, so the url below is never
        // empty.
        if (!isVideoMeeting(e)) return null
        val url = launchUrl(e)
        // Only a Starlings-platform link that parses as a room is treated as a room; anything else opens externally.
        return if (isStarlingsRoom(e)) {
            // A Starlings-platform link that RoomLink.parse rejects opens externally. A parsed
            // room becomes OwnRoom only when ownSlug is non-null and equals the room's slug. A
            // null ownSlug therefore always gives Room.
            when (val room = RoomLink.parse(url)) {
                null -> JoinTarget.External(url)
                else -> if (ownSlug != null && room.slug == ownSlug) JoinTarget.OwnRoom else JoinTarget.Room(url)
            }
        } else {
            // Every other platform opens externally and is never parsed, even when its URL has a
            // room's form.
            JoinTarget.External(url)
        }
    }

    /** The action label for a meeting platform. */
    fun actionTitle(platform: CalendarMeetingPlatform): String =
        when (platform) {
            // These strings are the visible action labels. NONE and any platform not listed fall
            // to the plain "Open".
            CalendarMeetingPlatform.STARLINGS -> "Join"
            CalendarMeetingPlatform.GOOGLE_MEET -> "Open Google Meet"
            CalendarMeetingPlatform.ZOOM -> "Open Zoom"
            CalendarMeetingPlatform.TEAMS -> "Open Teams"
            CalendarMeetingPlatform.WEBEX -> "Open Webex"
            CalendarMeetingPlatform.OTHER -> "Open link"
            else -> "Open"
        }

    /** The notes still open, in their original order. */
    fun openNotes(notes: List<QuickNote>): List<QuickNote> = notes.filter { it.state == QuickNoteState.OPEN }

    /** The guest line's subjects — every non-self attendee, capped at 20. */
    fun guests(e: CalendarEventWire): List<CalendarAttendeeWire> = e.attendees.filterNot { it.isSelf }.take(20)

    /** The guest's label: the name when one was sent, else the email. */
    fun displayName(a: CalendarAttendeeWire): String = a.name.ifEmpty { a.email }

    /**
     * The first normalized email candidate from the attendee's email, else from their name, or `null`.
     */
    fun normalizedEmail(a: CalendarAttendeeWire): String? =
        CalendarPeople.emailCandidates(a.email).firstOrNull()
            ?: CalendarPeople.emailCandidates(a.name).firstOrNull()

    /** The attendee's face: label, reply state, and whether the email or the name is a member address. */
    fun face(a: CalendarAttendeeWire): AttendeeFace =
        AttendeeFace(
            name = displayName(a),
            reply =
                when (a.status) {
                    // Any status other than these three shows as PENDING.
                    CalendarAttendeeStatus.ACCEPTED -> AttendeeReply.ACCEPTED
                    CalendarAttendeeStatus.DECLINED -> AttendeeReply.DECLINED
                    CalendarAttendeeStatus.TENTATIVE -> AttendeeReply.TENTATIVE
                    else -> AttendeeReply.PENDING
                },
            isMember = CalendarPeople.isMemberAddress(a.email) || CalendarPeople.isMemberAddress(a.name),
        )

    /** The guest line's visible count: `total`, bounded by `cap`. */
    fun shown(
        total: Int,
        cap: Int,
    ): Int = minOf(total, cap)
}
