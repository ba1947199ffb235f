package work.starlings.android

/** One event together with the ids of the calendars it belongs to. */
data class CalGroup(val event: CalEvent, val calendarIds: List<String>) {
    /**
     * The id comes from the event alone, so groups holding the same event share an id whatever
     * their calendars.
     */
    val id: String get() = event.id
}
