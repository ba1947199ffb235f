/*
 * Turns the organization sidebar filter into a CRM subjects query and a short tag of its
 * non-default items. The filter round-trips through JSON: encoded gives null for a default filter,
 * and decoded turns unreadable text into the default.
 */
package work.starlings.android.workspace.work

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectsQuery

// Partner/agency/existing/industry/country picker for organizations.
// Industry and country are sent straight to the CRM by `query(kind, search)`.
@Serializable
internal data class OrganizationFilter(
    val partner: Boolean = true,
    val agency: Boolean = false,
    val existingClient: Boolean = false,
    val industry: String? = null,
    val country: String? = null,
) {
    /**
     * Default means partner on, agency and existing client off, and no industry or country left
     * after ContactFilter.trimmed.
     */
    val isDefault: Boolean
        get() = partner && !agency && !existingClient && ContactFilter.trimmed(industry) == null &&
            ContactFilter.trimmed(country) == null

    fun query(kind: CrmSubjectKind, search: String): CrmSubjectsQuery {
        // A blank search becomes null, so "  acme " gives "acme" and "   " gives null; kinds other
        // than organization get only this value.
        val q = search.trim().ifEmpty { null }
        if (kind != CrmSubjectKind.ORGANIZATION) return CrmSubjectsQuery(kind = kind, q = q)
        // Only flags that differ from their default are set: partner as false, agency and existing
        // client as true.
        return CrmSubjectsQuery(
            kind = kind,
            q = q,
            partner = if (partner) null else false,
            agency = if (agency) true else null,
            existingClient = if (existingClient) true else null,
            industry = ContactFilter.trimmed(industry),
            country = ContactFilter.trimmed(country),
        )
    }

    /**
     * The organization query's items without the first one, joined as
     * `name=value` pairs with `&`; null for the default filter.
     */
    val snapshotTag: String?
        get() = if (isDefault) null else query(CrmSubjectKind.ORGANIZATION, "").queryItems()
            .drop(1)
            .joinToString("&") { "${it.first}=${it.second}" }

    fun encoded(): String? = if (isDefault) null else json.encodeToString(serializer(), this)

    companion object {
        const val KEY = "meet.workSidebar.filter.organizations"
        private val json = Json { ignoreUnknownKeys = true }
        // Null text or a failed decode falls back to the default filter.
        fun decoded(text: String?): OrganizationFilter =
            text?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() }
                ?: OrganizationFilter()
    }
}
