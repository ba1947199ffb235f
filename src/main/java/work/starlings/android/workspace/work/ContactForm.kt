package work.starlings.android.workspace.work

import java.util.Locale
import work.starlings.contracts.CrmContactCreate
import work.starlings.contracts.CrmContactUpdate
import work.starlings.contracts.Patch

/**
 * The contact fields a sheet collects, their checks, and the bodies that
 * create or update a contact.
 */
object ContactForm {
    /** One labeled field of the contact sheet. */
    data class Spec(val id: String, val label: String, val required: Boolean, val maxLength: Int?)

    val name = Spec(id = "name", label = "Name", required = true, maxLength = 200)
    val title = Spec(id = "title", label = "Title", required = false, maxLength = 200)
    /**
     * Organization and addresses carry no limit, and problem never checks them.
     */
    val organization = Spec(id = "organization", label = "Organization", required = false, maxLength = null)
    val emails = Spec(id = "emails", label = "Addresses, one per line", required = false, maxLength = null)

    /**
     * The addresses typed into the sheet: split on newlines, commas or
     * semicolons, trimmed and lowered, with blanks dropped.
     */
    fun emails(text: String): List<String> = text
        .split('\n', ',', ';')
        .map { it.trim().lowercase(Locale.ROOT) }
        .filter { it.isNotEmpty() }

    /**
     * The first invalid field, name before title: a required field that is
     * empty after trimming, else a field whose trimmed text exceeds its limit.
     */
    fun problem(name: String, title: String): LeadForm.Problem? {
        // Only name and title are validated, in this order, so name is reported first when both
        // fail.
        val values = listOf(ContactForm.name to name, ContactForm.title to title)
        // Emptiness is checked across both fields before any length, so a blank name with a
        // 300-character title reports Required for Name.
        values.firstOrNull { (spec, v) -> spec.required && v.trim().isEmpty() }
            ?.let { (spec, _) -> return LeadForm.Problem.Required(spec.label) }
        // Length counts the trimmed text, so 210 characters with 20 surrounding spaces counts as
        // 190 and passes the 200 limit. The filter guarantees maxLength is non-null for the
        // assertion.
        values.firstOrNull { (spec, v) ->
            spec.maxLength != null && v.trim().length > spec.maxLength
        }?.let { (spec, _) -> return LeadForm.Problem.TooLong(spec.label, spec.maxLength!!) }
        // Null means both fields are acceptable.
        return null
    }

    /**
     * The update body a contact edit saves: the trimmed name, the title
     * cleared when blank, the organization cleared when none is picked, and
     * the parsed addresses, with the profile's edits applied relative to
     * [initial].
     */
    fun update(
        name: String,
        title: String,
        organizationId: String?,
        addresses: String,
        profile: ContactProfileDraft,
        initial: ContactProfileDraft?,
    ): CrmContactUpdate = profile.apply(
        CrmContactUpdate(
            name = name.trim(),
            title = title.trim().takeIf { it.isNotEmpty() }?.let { Patch.Value(it) } ?: Patch.Null,
            organizationId = organizationId?.let { Patch.Value(it) } ?: Patch.Null,
            emails = ContactForm.emails(addresses),
        ),
        initial,
    )

    /**
     * The create body: optional fields omitted rather than sent as null, and
     * the profile's edits applied on top.
     */
    fun create(
        name: String,
        title: String,
        organizationId: String?,
        addresses: String,
        profile: ContactProfileDraft,
    ): CrmContactCreate = profile.apply(
        CrmContactCreate(
            name = name.trim(),
            title = title.trim().takeIf { it.isNotEmpty() }?.let { Patch.Value(it) } ?: Patch.Omit,
            organizationId = organizationId?.let { Patch.Value(it) } ?: Patch.Omit,
            emails = ContactForm.emails(addresses),
        ),
    )
}
