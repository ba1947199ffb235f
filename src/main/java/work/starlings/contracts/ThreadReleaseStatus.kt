package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * State of a thread release, kept as its raw wire value.
 */
@Serializable
@JvmInline
value class ThreadReleaseStatus(val value: String) {
    companion object {
        val APPROVED = ThreadReleaseStatus("approved")
        val USED = ThreadReleaseStatus("used")
        val ENDED = ThreadReleaseStatus("ended")
        /**
         * Lists only the defined statuses; any other raw string still deserializes, because the
         * class keeps the value as is.
         */
        val known = listOf(
            APPROVED,
            USED,
            ENDED
        )
    }
}
