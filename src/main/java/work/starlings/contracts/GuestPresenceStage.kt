package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Stage of a guest's presence, serialized as its plain string value. */
@JvmInline
@Serializable
value class GuestPresenceStage(val value: String) {
    companion object {
        val VISIT = GuestPresenceStage("visit")
        val NAMING = GuestPresenceStage("naming")
        val PREVIEW = GuestPresenceStage("preview")
        /**
         * Any string decodes into a stage, so values outside this list remain possible.
         */
        val known = listOf(VISIT, NAMING, PREVIEW)
    }
}
