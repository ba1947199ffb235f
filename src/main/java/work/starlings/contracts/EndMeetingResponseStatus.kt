/*
 * Wraps a status as a plain serialized string, so unlisted values still decode.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class EndMeetingResponseStatus(val value: String) {
    override fun toString(): String = value
    companion object {
        val ENDED = EndMeetingResponseStatus("ended")
        /**
         * Only ENDED is listed as known.
         */
        val known = listOf(ENDED)
    }
}
