package work.starlings.android.workspace.work

import work.starlings.contracts.CrmContact
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmSubjectKind

/**
 * Display lines shared by every contact surface, so a contact reads the same
 * everywhere. A contact resolves by its address when the stored name is
 * blank, and the context line drops an empty side instead of rendering a
 * dangling separator.
 */
object ContactLines {
    /** The label a person resolves to: the name, else the address. */
    fun name(name: String?, email: String?): String? = name?.trim()?.takeIf { it.isNotEmpty() } ?: email

    /** `"role · organization"`, present sides only; empty when neither is. */
    fun context(title: String?, organization: String?): String = listOfNotNull(title, organization)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(" · ")

    /**
     * Both contact shapes share the same rules, so list rows and details read alike. The name is
     * null only when the stored name is blank and the address is null.
     */
    fun name(contact: CrmContact): String? = name(contact.name, contact.email)
    fun context(contact: CrmContact): String = context(contact.title, contact.organizationName)
    fun name(contact: CrmContactDetail): String? = name(contact.name, contact.email)
    fun context(contact: CrmContactDetail): String = context(contact.title, contact.organizationName)

    /**
     * A reference needs an id and a non-blank, trimmed name. If either is missing the result is
     * null rather than a reference without a label.
     */
    fun organization(contact: CrmContactDetail): SubjectRef? {
        val id = contact.organizationId ?: return null
        val name = contact.organizationName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return SubjectRef(kind = CrmSubjectKind.ORGANIZATION, id = id, title = name)
    }

    /** A reported section count: the number itself, followed by `+` when more rows exist. */
    fun count(rows: Int, hasMore: Boolean): String = if (hasMore) "$rows+" else rows.toString()
}
