/*
 * Wraps a lifecycle kind string in an inline serializable value that is encoded as the bare
 * string, with three predefined kinds in the companion.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class StarlingsEventsLifecycleKindValue(val value: String) {
    override fun toString(): String = value

    companion object {
        val CALL_STARTED = StarlingsEventsLifecycleKindValue("call-started")
        val CALL_ENDED = StarlingsEventsLifecycleKindValue("call-ended")
        val HEARTBEAT = StarlingsEventsLifecycleKindValue("heartbeat")

        /**
         * Holds only these three kinds, but unlisted strings are still constructed and decoded
         * without error.
         */
        val known = listOf(
            CALL_STARTED,
            CALL_ENDED,
            HEARTBEAT,
        )
    }
}
