/*
 * Defines a serializable set of calendar preference fields, each optional, mapped to snake_case
 * wire keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarPreferencesUpdate(
    @SerialName("selected_calendar_ids") val selectedCalendarIds: List<String>? = null,
    @SerialName("upcoming_excluded_subscription_ids") val upcomingExcludedSubscriptionIds: List<String>? = null,
    @SerialName("hidden_calendar_keys") val hiddenCalendarKeys: List<String>? = null,
    @SerialName("disabled_calendar_keys") val disabledCalendarKeys: List<String>? = null,
    @SerialName("demoted_event_keys") val demotedEventKeys: List<String>? = null,
    @SerialName("includes_local_calendars") val includesLocalCalendars: Boolean? = null,
    @SerialName("event_subjects") val eventSubjects: Map<String, CalendarEventSubject>? = null,
    val upcoming: UpcomingPreferencesWire? = null
)
