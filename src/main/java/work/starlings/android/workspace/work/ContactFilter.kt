package work.starlings.android.workspace.work

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import work.starlings.contracts.CrmContactsQuery
import work.starlings.contracts.CrmContactsQuerySignalsOutreachStatus
import java.util.Locale

/**
 * The Work sidebar's structured contact-list filter: organisation, country, partner and
 * client flags, signal-outreach status, and preferred language. The fields map directly to the
 * typed `CrmContactsQuery` parameters. Stored as JSON under [KEY].
 */
@Serializable
data class ContactFilter(
    val organizationId: String? = null,
    val organizationName: String? = null,
    val country: String? = null, // country code, sent upper-cased
    val partner: Boolean = false,
    val existingClient: Boolean = false,
    val signalsOutreachStatus: String? = null, // CrmContactsQuerySignalsOutreachStatus value
    val preferredLanguage: String? = null,
) {
    /** True when nothing that affects the query is configured. */
    val isDefault: Boolean
        get() =
            organizationId == null &&
                trimmed(country) == null &&
                !partner &&
                !existingClient &&
                signalsOutreachStatus == null &&
                trimmed(preferredLanguage) == null

    /** The typed query for [search]: blank fields omitted, `include_descendants` always on. */
    fun query(search: String): CrmContactsQuery =
        CrmContactsQuery(
            q = trimmed(search),
            organizationId = organizationId,
            country = trimmed(country)?.uppercase(),
            partner = partner.takeIf { it },
            existingClient = existingClient.takeIf { it },
            signalsOutreachStatus = signalsOutreachStatus?.let(::CrmContactsQuerySignalsOutreachStatus),
            preferredLanguage = trimmed(preferredLanguage),
            includeDescendants = true,
        )

    /** JSON for storage, or `null` when the filter is default. */
    fun encoded(): String? = if (isDefault) null else json.encodeToString(ContactFilter.serializer(), this)

    companion object {
        // Changing this key orphans filters already stored under the old one, and they then read
        // back as the default.
        const val KEY = "meet.workSidebar.filter.contacts"

        /** The known signal-outreach values. */
        val outreach: List<String> = CrmContactsQuerySignalsOutreachStatus.known.map { it.value }

        // Unknown keys are skipped so stored JSON with fields this class lacks still decodes
        // instead of falling back to the default. By kotlinx default, fields equal to their
        // defaults are left out when encoding.
        private val json = Json { ignoreUnknownKeys = true }

        /** Trimmed [value], or `null` when it is null or blank. */
        fun trimmed(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

        // Never throws: a null text, malformed JSON or a value that fails to decode all yield the
        // default filter, so a corrupt stored entry just resets the sidebar filter instead of
        // failing.
        fun decoded(text: String?): ContactFilter =
            text?.let { runCatching { json.decodeFromString(ContactFilter.serializer(), it) }.getOrNull() }
                ?: ContactFilter()

        /** Display name for a country [code], using [locale]; falls back to the code. */
        fun countryName(
            code: String,
            locale: Locale = Locale.getDefault(),
        ): String =
            Locale("", code.uppercase())
                .getDisplayCountry(locale)
                .takeIf { it.isNotEmpty() && !it.equals(code, ignoreCase = true) }
                ?: code

        /** Display name for a language [code], using [locale]; falls back to the code. */
        fun languageName(
            code: String,
            locale: Locale = Locale.getDefault(),
        ): String =
            Locale(code)
                .getDisplayLanguage(locale)
                .takeIf { it.isNotEmpty() && !it.equals(code, ignoreCase = true) }
                ?: code
    }
}
