package work.starlings.android

/**
 * What a closed calendar day has to say: nothing at all, open today, or a
 * count (with an optional time) for tomorrow.
 */
sealed interface ClosedDay {
    /**
     * Data objects give readable toString and equality without holding state.
     */
    data object Empty : ClosedDay

    data object Today : ClosedDay

    data class Tomorrow(val count: Int, val time: String?) : ClosedDay
}
