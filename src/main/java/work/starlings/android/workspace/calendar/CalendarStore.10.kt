package work.starlings.android.workspace.calendar

import java.util.HashMap
import java.util.concurrent.CancellationException
import work.starlings.android.CalEvent
import work.starlings.android.MeetingPlatforms
import work.starlings.android.OwnerAccount
import work.starlings.android.Rsvp
import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CalendarBookingMintRequest
import work.starlings.contracts.CalendarEventRespondRequest
import work.starlings.contracts.CalendarEventSubject
import work.starlings.contracts.CalendarPreferencesUpdate
import work.starlings.contracts.CrmContact
import work.starlings.contracts.CrmContactsQuery
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

class CalendarStore(
    internal val account: OwnerAccount,
) {

    private val held = HashMap<String, List<CalEvent>>()

    /** The subjects of [kind] matching [query]. An API error gives an empty list. */
    suspend fun searchSubjects(kind: CrmSubjectKind, query: String): List<CrmSubjectWire> =
        try {
            account.client.call(
                WorkRoutes.subjects(
                    kind,
                    query,
                    null,
                ),
            )
                .subjects
                .filter { it.kind == kind }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being turned into an
            // empty result.
            throw error
        } catch (error: StarlingsApiError) {
            emptyList()
        }

    /**
     * The CRM contacts for an event's attendees, matched by email. No emails, or
     * any failure, gives an empty list.
     */
    suspend fun attendeeContacts(emails: List<String>): List<CrmContact> {
        if (emails.isEmpty()) return emptyList()
        return try {
            account.client.call(
                WorkExtraRoutes.contactList(CrmContactsQuery(q = emails.joinToString(","), limit = 200)),
            ).contacts
        } catch (error: CancellationException) {
            // Must come before the catch of Exception below, which would otherwise swallow
            // cancellation as an empty list.
            throw error
        } catch (error: Exception) {
            emptyList()
        }
    }

    // -- Writes (run through [perform]) --

    /**
     * Re-file [event] against [subject]. The local events and held lists are
     * relabelled at once, then the preferences are saved through [perform]; if the
     * save fails, the events list is restored.
     */
    suspend fun setSubject(event: CalEvent, subject: CalendarEventSubject): Boolean {
        val key = event.demotionKey

        // Relabels every event filed under the same demotion key.
        fun relabel(list: List<CalEvent>): List<CalEvent> =
            list.map { if (it.demotionKey == key) it.copy(subject = subject) else it }

        // Snapshot taken before relabelling so a failed save can put the events list back.
        val before = events
        events = relabel(events)
        // Held lists are relabelled too, so every cached copy shows the new subject at once.
        held.replaceAll { _, list -> relabel(list) }
        // With no preferences loaded yet, the new mapping starts from an empty map.
        val map = CalendarFiling.withSubject(preferences?.eventSubjects ?: emptyMap(), key, subject)
        val ok = perform {
            preferences = account.client.call(
                CalendarRoutes.savePreferences(CalendarPreferencesUpdate(eventSubjects = map)),
            )
        }
        // Only the events list is rolled back; held lists keep the new subject.
        if (!ok) events = before
        return ok
    }

    /**
     * The RSVP path: answer the organiser for [event] as [reply], through [perform].
     * An [Rsvp] without a wire reply writes nothing and returns false.
     */
    suspend fun respond(event: CalEvent, reply: Rsvp): Boolean {
        // No request is sent for an Rsvp without a wire reply.
        val wire = reply.reply ?: return false
        return perform {
            account.client.call(
                CalendarRoutes.respond(
                    CalendarEventRespondRequest(
                        calendarId = event.googleCalendarId,
                        eventId = event.rawEventId,
                        reply = wire,
                    ),
                ),
            )
        }
    }

    /** Mint a Starlings meeting room for [draft] and hand back the join url.
     *
     * The room slug is [CalendarDraft.roomSlug] when it is not empty, else the slug
     * read from the draft's join url; with neither, the draft's join url comes back
     * unchanged. */
    internal suspend fun mintedLink(draft: CalendarDraft): String? {
        // An empty roomSlug counts as absent and falls through to the slug read from the join url.
        val slug = draft.roomSlug?.takeIf { it.isNotEmpty() } ?: draft.joinUrl?.let { MeetingPlatforms.roomSlug(it) }
            ?: return draft.joinUrl // no Starlings slug to mint against: keep the provider link
        val body = account.client.call(
            CalendarExtraRoutes.mintBooking(
                CalendarBookingMintRequest(
                    title = draft.title,
                    startsAt = iso(draft.start),
                    endsAt = iso(draft.end),
                    roomSlug = slug,
                    joinUrl = draft.joinUrl,
                ),
            ),
        )
        // The minted join url is returned, which may differ from the draft's own.
        return body.joinUrl
    }

}
