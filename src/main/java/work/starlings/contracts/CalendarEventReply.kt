package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An attendee's answer to an event invitation, in the calendar's own camel-case vocabulary.
 */
@Serializable
enum class CalendarEventReply(val value: String) {
    @SerialName("accepted") ACCEPTED("accepted"),
    @SerialName("declined") DECLINED("declined"),
    @SerialName("tentative") TENTATIVE("tentative"),
    @SerialName("needsAction") NEEDS_ACTION("needsAction"),
    ;

    override fun toString(): String = value
}
