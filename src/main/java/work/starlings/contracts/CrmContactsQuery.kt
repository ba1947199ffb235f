/*
 * Collects optional filters for a CRM contacts lookup and turns them into query-string pairs.
 * queryItems adds a pair only for each non-null property, in declaration order, under a snake_case
 * key, and renders Long and Boolean values with toString.
 */
package work.starlings.contracts

data class CrmContactsQuery(
    val q: String? = null,
    val organizationId: String? = null,
    val ids: String? = null,
    val emails: String? = null,
    val limit: Long? = null,
    val country: String? = null,
    val partner: Boolean? = null,
    val existingClient: Boolean? = null,
    val signalsOutreachStatus: CrmContactsQuerySignalsOutreachStatus? = null,
    val preferredLanguage: String? = null,
    val facets: Boolean? = null,
    val includeUncorroborated: Boolean? = null,
    val includeDescendants: Boolean? = null,
) {
    /**
     * An all-null query yields an empty list. Values are not escaped or encoded here, so an empty
     * string still produces a pair.
     */
    fun queryItems(): List<Pair<String, String>> =
        mutableListOf<Pair<String, String>>().apply {
            q?.let { add("q" to it) }
            organizationId?.let { add("organization_id" to it) }
            ids?.let { add("ids" to it) }
            emails?.let { add("emails" to it) }
            limit?.let { add("limit" to it.toString()) }
            country?.let { add("country" to it) }
            partner?.let { add("partner" to it.toString()) }
            existingClient?.let { add("existing_client" to it.toString()) }
            // The status contributes its wrapped string, so a status outside the known list passes
            // through unchanged.
            signalsOutreachStatus?.let { add("signals_outreach_status" to it.value) }
            preferredLanguage?.let { add("preferred_language" to it) }
            facets?.let { add("facets" to it.toString()) }
            includeUncorroborated?.let { add("include_uncorroborated" to it.toString()) }
            includeDescendants?.let { add("include_descendants" to it.toString()) }
        }
}
