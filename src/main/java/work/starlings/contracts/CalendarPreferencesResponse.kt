/*
 * Defines the JSON shape of calendar preference data for kotlinx.serialization, mapping snake_case
 * wire keys onto Kotlin properties; upcoming keeps its own name as its key.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only upcomingExcludedSubscriptionIds has a default, so a payload may leave it out and it decodes
 * to null; every other key must be present or decoding fails.
 */
@Serializable
data class CalendarPreferencesResponse(
    @SerialName("selected_calendar_ids") val selectedCalendarIds: List<String>,
    @SerialName("upcoming_excluded_subscription_ids") val upcomingExcludedSubscriptionIds: List<String>? = null,
    @SerialName("hidden_calendar_keys") val hiddenCalendarKeys: List<String>,
    @SerialName("disabled_calendar_keys") val disabledCalendarKeys: List<String>,
    @SerialName("demoted_event_keys") val demotedEventKeys: List<String>,
    @SerialName("includes_local_calendars") val includesLocalCalendars: Boolean,
    @SerialName("event_subjects") val eventSubjects: Map<String, CalendarEventSubject>,
    val upcoming: UpcomingPreferencesWire,
)
