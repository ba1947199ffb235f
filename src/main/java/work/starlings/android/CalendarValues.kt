/*
 * Holds the fixed option lists for calendar settings: the event layers, travel-time presets, RSVP
 * answers and time-zone chips, each built from the small data classes declared at the end of the
 * object.
 */
package work.starlings.android

object CalendarValues {
    val layers = listOf(
        Layer("events", "Events", "Published company events"),
        Layer("milestones", "Milestones", "Project milestones"),
        Layer("tasks", "Tasks", "Dated tasks"),
        Layer("availability", "Availability", "When guests can book you"),
    )

    /**
     * The 0 preset is outside the 1..1440 range that CalendarTravel.validMinutes accepts, so
     * passing it there gives null.
     */
    val travelMinutes = listOf(0, 15, 30, 45, 60)

    /**
     * Each answer pairs a lowercase response key with a shorter display title, such as "tentative"
     * shown as "Maybe".
     */
    val rsvpAnswers = listOf(
        Rsvp("accepted", "Accept"),
        Rsvp("tentative", "Maybe"),
        Rsvp("declined", "Decline"),
    )

    // The chooser's chips: an id, the IANA zone used for rendering, the city
    // name and a short code.
    val scheduleTimeZones = listOf(
        ScheduleZone("losAngeles", "America/Los_Angeles", "Los Angeles", "LAX"),
        ScheduleZone("newYork", "America/New_York", "New York", "NYC"),
        ScheduleZone("saoPaulo", "America/Sao_Paulo", "São Paulo", "SAO"),
        ScheduleZone("lisbon", "Europe/Lisbon", "Lisbon", "LIS"),
        ScheduleZone("london", "Europe/London", "London", "LON"),
        ScheduleZone("amsterdam", "Europe/Amsterdam", "Amsterdam", "AMS"),
        ScheduleZone("riyadh", "Asia/Riyadh", "Riyadh", "RUH"),
        ScheduleZone("dubai", "Asia/Dubai", "Dubai", "DXB"),
        ScheduleZone("mumbai", "Asia/Kolkata", "Mumbai", "BOM"),
        ScheduleZone("tokyo", "Asia/Tokyo", "Tokyo", "TYO"),
    )

    /**
     * The kind is the lowercase key, while the title and caption are display text.
     */
    data class Layer(val kind: String, val title: String, val caption: String)
    data class Rsvp(val response: String, val title: String)
    data class ScheduleZone(val id: String, val zone: String, val city: String, val code: String)
}
