/*
 * Wraps a connection quality string in an inline serializable value class, which serializes as the
 * bare string. It has named constants for five levels, but any other string is still accepted, so
 * unrecognized levels survive a round trip.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** A connection quality level. */
@JvmInline
@Serializable
value class ConnectionQualityValue(val value: String) {
    /**
     * Instances with the same string compare equal to these constants.
     */
    companion object {
        val UNKNOWN: ConnectionQualityValue = ConnectionQualityValue("unknown")
        val LOST: ConnectionQualityValue = ConnectionQualityValue("lost")
        val POOR: ConnectionQualityValue = ConnectionQualityValue("poor")
        val GOOD: ConnectionQualityValue = ConnectionQualityValue("good")
        val EXCELLENT: ConnectionQualityValue = ConnectionQualityValue("excellent")

        /** All known values, from unknown to excellent. */
        val known: List<ConnectionQualityValue> = listOf(UNKNOWN, LOST, POOR, GOOD, EXCELLENT)
    }
}
