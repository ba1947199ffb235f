/*
 * Wraps an outreach-status string in an inline value class that serializes as that bare string,
 * with named constants for the predefined statuses.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class CrmContactsQuerySignalsOutreachStatus(val value: String) {
    companion object {
        val TO_NOTIFY = CrmContactsQuerySignalsOutreachStatus("to_notify")
        val NOTIFIED = CrmContactsQuerySignalsOutreachStatus("notified")
        val REPLIED = CrmContactsQuerySignalsOutreachStatus("replied")
        val INTERESTED = CrmContactsQuerySignalsOutreachStatus("interested")
        val NOT_INTERESTED = CrmContactsQuerySignalsOutreachStatus("not_interested")
        /**
         * The constructor accepts any string; known holds only the five predefined statuses, in
         * declaration order.
         */
        val known: List<CrmContactsQuerySignalsOutreachStatus> =
            listOf(TO_NOTIFY, NOTIFIED, REPLIED, INTERESTED, NOT_INTERESTED)
    }
}
