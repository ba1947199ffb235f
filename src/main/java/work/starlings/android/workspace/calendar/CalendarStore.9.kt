package work.starlings.android.workspace.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.coroutines.cancellation.CancellationException
import work.starlings.android.CalEvent
import work.starlings.android.CalendarDates
import work.starlings.android.OwnerAccount
import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.api.TeamRoutes
import work.starlings.android.workspace.home.roomLink
import work.starlings.contracts.CalendarEventCreateRequest
import work.starlings.contracts.CalendarFreeBusyPerson
import work.starlings.contracts.CalendarFreeBusyRequest
import work.starlings.contracts.CalendarPreferencesUpdate
import work.starlings.contracts.CalendarQuickAddRequest
import work.starlings.contracts.CalendarQuickAddResponseSource
import work.starlings.contracts.PeerKindValue

class CalendarStore(internal val account: OwnerAccount) {

    suspend fun schedule(title: String, start: Long, end: Long, guests: List<String>, timeZone: String): Boolean {
        // Without a room there is nothing to link, so no event is created.
        val slug = room?.slug ?: return false
        return perform {
            account.client.call(
                CalendarRoutes.createEvent(
                    CalendarEventCreateRequest(
                        title.trim(), iso(start), iso(end), roomLink = roomLink(slug),
                        roomSlug = slug, attendees = guests, timeZone = timeZone,
                    )
                )
            )
        }
    }

    suspend fun quickAdd(sentence: String): QuickAddPrefill? = try {
        val suggestion = account.client.call(
            CalendarExtraRoutes.quickAdd(
                CalendarQuickAddRequest(
                    sentence, QuickAddPrefill.WALL.format(LocalDateTime.now(zone)), zone.id, display.durationMinutes, true,
                )
            )
        )
        QuickAddPrefill.of(suggestion.draft, suggestion.source == CalendarQuickAddResponseSource.MODEL, zone, display.durationMinutes)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as an API
        // failure.
        throw cancelled
    } catch (failure: StarlingsApiError) {
        setErrorMessage(failure.sentence)
        null
    }

    suspend fun setDemoted(event: CalEvent, demoted: Boolean): Boolean {
        // A set drops duplicate keys; null preferences start from an empty set. Keys are sorted so
        // the saved list has a stable order.
        val keys = preferences?.demotedEventKeys.orEmpty().toMutableSet()
        if (demoted) keys += event.demotionKey else keys -= event.demotionKey
        return perform {
            setPreferences(
                account.client.call(
                    CalendarRoutes.savePreferences(CalendarPreferencesUpdate(demotedEventKeys = keys.sorted()))
                )
            )
        }
    }

    suspend fun freeBusy(emails: List<String>, day: LocalDate): List<CalendarFreeBusyPerson> {
        // Skips the request when Google is not connected (null counts as not connected) or there
        // is nobody to ask, and returns an empty list.
        if (googleConnected != true || emails.isEmpty()) return emptyList()
        // The window runs from local midnight to the next local midnight in zone, so a
        // daylight-saving day covers 23 or 25 hours.
        val min = Instant.ofEpochMilli(CalendarDates.startOfDay(day, zone))
        val max = Instant.ofEpochMilli(CalendarDates.startOfDay(day.plusDays(1), zone))
        return try {
            account.client.call(CalendarExtraRoutes.freeBusy(CalendarFreeBusyRequest(iso(min.toEpochMilli()), iso(max.toEpochMilli()), emails))).people
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: StarlingsApiError) {
            emptyList()
        }
    }

    suspend fun inviteeSuggestions(): List<CalendarAvailability.Suggestion> = try {
        // Emails are lowercased before distinctBy, so case variants collapse and the first entry
        // wins. A blank name falls back to the email.
        account.client.call(TeamRoutes.peers).peers
            .filter { it.kind == PeerKindValue.HUMAN && it.email.isNotEmpty() }
            .map { CalendarAvailability.Suggestion(it.email.lowercase(), it.name?.takeIf(String::isNotEmpty) ?: it.email) }
            .distinctBy { it.email }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: StarlingsApiError) {
        emptyList()
    }

    companion object
}
