/*
 * Server reply from a finished connect: calendar status for OWN, account response for ACCOUNT.
 */
package work.starlings.android.workspace.calendar

import work.starlings.contracts.CalendarAccountResponse
import work.starlings.contracts.CalendarStatus

sealed interface GoogleCalendarConnected {
    data class Own(val status: CalendarStatus) : GoogleCalendarConnected
    data class Account(val response: CalendarAccountResponse) : GoogleCalendarConnected
}
