package work.starlings.contracts

/**
 * Scope parameters for CRM task lists; only the fields that are set become query items.
 */
data class CrmTasksQuery(
    val projectId: String? = null,
    val leadId: String? = null,
    val eventId: String? = null,
    val organizationId: String? = null,
    val meetingId: String? = null,
    val signalsAccountId: String? = null,
) {
    /**
     * Pairs follow declaration order; null fields are skipped but empty strings are still added,
     * and all-null yields an empty list.
     */
    fun queryItems(): List<Pair<String, String>> = buildList {
        projectId?.let { add("project_id" to it) }
        leadId?.let { add("lead_id" to it) }
        eventId?.let { add("event_id" to it) }
        organizationId?.let { add("organization_id" to it) }
        meetingId?.let { add("meeting_id" to it) }
        signalsAccountId?.let { add("signals_account_id" to it) }
    }
}
