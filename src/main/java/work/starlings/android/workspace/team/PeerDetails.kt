package work.starlings.android.workspace.team

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CalendarFreeBusyPerson
import work.starlings.contracts.CalendarFreeBusyRequest
import work.starlings.contracts.CrmMyWorkResponse

/**
 * Per-peer details loaded over the network, held as Compose state.
 *
 *  - [loadWork] — the peer's open work ("theirs") beside the signed-in user's own ("mine").
 *    "Mine" is seeded from the client's snapshot and refreshed after the peer's work arrives.
 *  - [loadDay] — today's free-busy for the peer and the signed-in user in one
 *    [CalendarExtraRoutes.freeBusy] request.
 *
 * A failed load keeps whatever answer is already held; only the error or failure state changes.
 */
class PeerDetails {
    var theirs: CrmMyWorkResponse? by mutableStateOf(null)
    var mine: CrmMyWorkResponse? by mutableStateOf(null)
    var workLoading by mutableStateOf(false)
    var workError: String? by mutableStateOf(null)

    var day: CalendarFreeBusyPerson? by mutableStateOf(null)
    var myDay: CalendarFreeBusyPerson? by mutableStateOf(null)
    var dayLoading by mutableStateOf(false)
    var dayFailure: PeerScheduleNote.Failure? by mutableStateOf(null)

    /** Loads the peer's work, then refreshes the requester's own for the column beside it. */
    suspend fun loadWork(store: TeamStore, email: String) {
        val client = store.account.client
        // The requester's own ledger first: a snapshot paints at once, without a request.
        if (mine == null) {
            mine = client.snapshot(WorkRoutes.mine)?.value
        }
        // The spinner shows only on a first load, so a refresh over a held answer runs without it.
        if (theirs == null) {
            workLoading = true
        }
        // Cleared before the attempt, so an old error never stays beside a fresh answer.
        workError = null
        try {
            // The peer's answer is set before the "mine" refresh starts, so its column shows
            // without waiting on the second request.
            theirs = client.call(WorkRoutes.work(email))
            // Refreshing "mine" is best-effort: its failure must not fail the peer's load.
            val freshMine = runCatching { client.call(WorkRoutes.mine) }.getOrNull()
            if (freshMine != null) {
                mine = freshMine
            }
        } catch (e: CancellationException) {
            throw e // Superseded / unmounted — not an error to splash on screen.
        } catch (e: Exception) {
            // Only a failure of the peer's own request is reported.
            workError = teamMessage(e)
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays on.
            workLoading = false
        }
    }

    /** Today's free-busy for the peer and the requester, both columns at once. */
    suspend fun loadDay(store: TeamStore, email: String, zone: ZoneId) {
        // Today's span in the given zone.
        val window = PeerDaySchedule.window(LocalDate.now(zone), zone)
        // The requester's email comes from the session's credentials, else from the roster's self
        // row. A blank one, or the peer's own, is dropped so the peer's row isn't asked for twice.
        val self = store.account.session.credentials()?.email
            ?: store.roster.peers.firstOrNull { it.isSelf }?.email
        // Null when no email is known, when it is blank, or when it matches the peer's ignoring
        // case. The request then names the peer alone.
        val operator = self?.takeIf { it.isNotBlank() && !it.equals(email, ignoreCase = true) }
        if (day == null) {
            dayLoading = true
        }
        // Cleared before the attempt, so an old failure never stays beside a fresh answer.
        dayFailure = null
        try {
            val response = store.account.client.call(
                CalendarExtraRoutes.freeBusy(
                    CalendarFreeBusyRequest(
                        timeMin = Instant.ofEpochMilli(window.start).toString(),
                        timeMax = Instant.ofEpochMilli(window.end).toString(),
                        emails = listOfNotNull(email, operator),
                    ),
                ),
            )
            // Pick by email, not by position in the response.
            day = response.people.firstOrNull { it.email.equals(email, ignoreCase = true) }
            // The self column only counts from a clean answer: an errored row's empty bands are
            // unknown, and would read as free.
            myDay = operator?.let { mineEmail ->
                response.people.firstOrNull { it.email.equals(mineEmail, ignoreCase = true) && it.error.isEmpty() }
            }
        } catch (e: CancellationException) {
            throw e // Superseded / unmounted — not an error to splash on screen.
        } catch (e: Exception) {
            // The reason is classified for display; the cached `day` survives the failure.
            dayFailure = PeerScheduleNote.classify(e)
        } finally {
            dayLoading = false
        }
    }
}
