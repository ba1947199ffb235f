package work.starlings.android

// Travel time is accepted only from 1 minute up to a full day; anything else is null.
object CalendarTravel {
    /**
     * Zero, negatives and anything over 1440 all become null.
     */
    fun validMinutes(minutes: Int?): Int? =
        minutes?.takeIf { it in 1..1_440 }
}
