package work.starlings.android.workspace.work

import androidx.annotation.StringRes
import work.starlings.android.R
import work.starlings.contracts.CrmOrganizationUpdate
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.Patch

/**
 * The fields WORK can change, and how to turn them into one organization update.
 * Unchanged fields are sent as [Patch.Omit]; a field the user emptied is sent as
 * [Patch.Null].
 */
data class OrganizationDraft(
    val name: String,
    val text: Map<Field, String>,
    val flags: Map<Flag, Boolean>,
) {

    /** The organization's own text fields. */
    enum class Field(@StringRes val label: Int) {
        URL(R.string.work_website),
        INDUSTRY(R.string.work_industry),
        LEGAL_NAME(R.string.work_legal_name),
        CITY(R.string.work_city),
        COUNTRY(R.string.work_country),
        LINKEDIN_URL(R.string.work_linkedin),
        DOMAIN(R.string.work_domain),
        NOTES(R.string.work_field_notes);

        val isUrl get() = this == URL || this == LINKEDIN_URL
        val isLong get() = this == NOTES
    }

    /** The deal-profile flags. */
    enum class Flag(@StringRes val label: Int) {
        PARTNER(R.string.work_partner),
        AGENCY(R.string.work_agency),
        EXISTING_CLIENT(R.string.work_existing_client),
    }

    val trimmedName get() = name.trim()
    /**
     * Only a trimmed name of 1 to 200 characters can be saved.
     */
    val canSave get() = trimmedName.isNotEmpty() && trimmedName.length <= NAME_LIMIT

    /**
     * A field missing from the map reads as "", and a missing flag reads as false.
     */
    fun value(field: Field) = text[field].orEmpty()
    fun flag(flag: Flag) = flags[flag] == true

    fun with(field: Field, value: String) = copy(text = text + (field to value))
    fun with(flag: Flag, on: Boolean) = copy(flags = flags + (flag to on))

    /**
     * Null when nothing differs from [before]; otherwise only the changed fields are sent.
     * An empty name is never sent.
     */
    fun patch(before: OrganizationDraft): CrmOrganizationUpdate? {
        // Every Field gets an entry here, so getValue below always finds one.
        val sent = Field.entries.associateWith { field ->
            val now = value(field).trim()
            val was = before.value(field).trim()
            when {
                now == was -> Patch.Omit
                field.isUrl -> normalizedUrl(now).let { if (it.isEmpty()) Patch.Null else Patch.Value(it) }
                now.isEmpty() -> Patch.Null
                else -> Patch.Value(now)
            }
        }
        // A flag is null when it matches before, so the update leaves it as it is.
        val partner = flag(Flag.PARTNER).takeIf { it != before.flag(Flag.PARTNER) }
        val agency = flag(Flag.AGENCY).takeIf { it != before.flag(Flag.AGENCY) }
        val client = flag(Flag.EXISTING_CLIENT).takeIf { it != before.flag(Flag.EXISTING_CLIENT) }

        // An emptied name counts as no change here, so clearing only the name returns null.
        val unchanged = trimmedName.let { it.isEmpty() || it == before.trimmedName }
            && sent.values.all { it is Patch.Omit }
            && partner == null && agency == null && client == null
        if (unchanged) return null

        return CrmOrganizationUpdate(
            name = trimmedName.takeIf { it.isNotEmpty() && it != before.trimmedName },
            url = sent.getValue(Field.URL),
            industry = sent.getValue(Field.INDUSTRY),
            notes = sent.getValue(Field.NOTES),
            legalName = sent.getValue(Field.LEGAL_NAME),
            city = sent.getValue(Field.CITY),
            country = sent.getValue(Field.COUNTRY),
            linkedinUrl = sent.getValue(Field.LINKEDIN_URL),
            domain = sent.getValue(Field.DOMAIN),
            isExistingClient = client,
            isAgency = agency,
            isPartner = partner,
        )
    }

    companion object {
        /** Matches a value that starts with a URL scheme such as `https:` or `mailto:`. */
        private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

        /** A hostname typed without a scheme is still a link: `https://` is put in front of it. */
        fun normalizedUrl(value: String): String {
            val url = value.trim()
            if (url.isEmpty()) return ""
            // Any leading letters followed by a colon count as a scheme, so "localhost:8080" is
            // kept as typed.
            return if (SCHEME.containsMatchIn(url)) {
                url
            } else {
                "https://$url"
            }
        }

        // Longest name that can be saved.
        const val NAME_LIMIT = 200

        /**
         * Null fields become "" and null flags become false. An unedited draft built here
         * therefore patches to null against itself.
         */
        fun of(detail: CrmSubjectDetailWire) = OrganizationDraft(
            name = detail.title,
            text = Field.entries.associateWith { field ->
                when (field) {
                    Field.URL -> detail.url
                    Field.INDUSTRY -> detail.industry
                    Field.LEGAL_NAME -> detail.legalName
                    Field.CITY -> detail.city
                    Field.COUNTRY -> detail.country
                    Field.LINKEDIN_URL -> detail.linkedinUrl
                    Field.DOMAIN -> detail.domain
                    Field.NOTES -> detail.notes
                }.orEmpty()
            },
            flags = mapOf(
                Flag.PARTNER to (detail.isPartner == true),
                Flag.AGENCY to (detail.isAgency == true),
                Flag.EXISTING_CLIENT to (detail.isExistingClient == true),
            ),
        )
    }
}
