/*
 * Wraps a lead status string in an inline class that serializes as the plain string, with seven
 * predefined statuses collected in known. Any other string still constructs a valid instance.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class CrmLeadStatus(val value: String) {
    override fun toString(): String = value

    companion object {
        val CONVERSATIONS = CrmLeadStatus("Conversations")
        val OPPORTUNITY_IDENTIFIED = CrmLeadStatus("Opportunity Identified")
        val PROPOSAL_OUT = CrmLeadStatus("Proposal Out")
        val ACTIVE_NEGOTIATION = CrmLeadStatus("Active Negotiation")
        val WAITING_ON_EXTERNAL_FACTOR = CrmLeadStatus("Waiting on External Factor")
        val CLOSED_WON = CrmLeadStatus("Closed Won")
        val CLOSED_LOST = CrmLeadStatus("Closed Lost")

        /**
         * Containment uses value equality on the exact string, so CrmLeadStatus("closed won") is
         * not in this list.
         */
        val known: List<CrmLeadStatus> = listOf(
            CONVERSATIONS,
            OPPORTUNITY_IDENTIFIED,
            PROPOSAL_OUT,
            ACTIVE_NEGOTIATION,
            WAITING_ON_EXTERNAL_FACTOR,
            CLOSED_WON,
            CLOSED_LOST,
        )
    }
}
