package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Open wire enum; values outside [known] are kept as they are.
 */
@Serializable
@JvmInline
value class StarlingsMintedBookingProjectionStatus(val value: String) {
    companion object {
        val SCHEDULED: StarlingsMintedBookingProjectionStatus = StarlingsMintedBookingProjectionStatus("scheduled")
        val CANCELLED: StarlingsMintedBookingProjectionStatus = StarlingsMintedBookingProjectionStatus("cancelled")
        /**
         * known lists only the named statuses; any other string is still wrapped and kept as its
         * own value.
         */
        val known: List<StarlingsMintedBookingProjectionStatus> = listOf(SCHEDULED, CANCELLED)
    }
}
