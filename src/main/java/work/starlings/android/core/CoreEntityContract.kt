package work.starlings.android.core

import kotlinx.serialization.Serializable

/**
 * The data contract behind one entity's list page.
 *
 * Fields the server may omit (`access`, `related`) default to null, and a
 * missing `access` is treated as fully allowed.
 */
@Serializable
data class CoreEntityContract(
    val id: String,
    val singularLabel: String,
    val pluralLabel: String,
    val icon: String = "",
    val primaryField: String,
    val secondaryFields: List<String> = emptyList(),
    val capabilities: CoreCapabilities,
    /// Access resolved by the server; null when it sends none.
    val access: CoreAccessState? = null,
    /// Related sections; null when the server sends none.
    val related: List<CoreRelatedSection>? = null,
    /// Form fields for create/edit; empty when the server sends none.
    val fields: List<CoreFieldContract> = emptyList(),
    /// Board grouping; null when the server sends none.
    val board: CoreBoardContract? = null,
) {
    /// True unless the server explicitly withholds read.
    val hasReadAccess: Boolean get() = access?.canRead ?: true

    /**
     * Write is allowed unless the server explicitly withholds it.
     */
    val hasWriteAccess: Boolean get() = access?.canWrite ?: true

    /**
     * Both the capability flag and the access check must allow an action, so a missing access
     * leaves the capabilities alone to decide.
     */
    val canList: Boolean get() = capabilities.list && hasReadAccess
    val canCreate: Boolean get() = capabilities.create && hasWriteAccess
    val canUpdate: Boolean get() = capabilities.update && hasWriteAccess
    val canDelete: Boolean get() = capabilities.delete && hasWriteAccess

    /// Filter-worthy fields: editable, non-hidden, and either a toggle or a
    /// select with non-empty static options.
    val filterableFields: List<CoreFieldContract>
        get() = fields.filter { f ->
            if (f.hidden == true || f.readOnly == true) { false }
            else if (f.kind == "toggle") { true }
            else if (f.kind == "select" && f.optionsSource == null) { !f.options.isNullOrEmpty() }
            else { false }
        }

    /// The field the date range filter applies to: the first name from
    /// DATE_PRIORITY that exists, then any date field that is not a system
    /// timestamp.
    val dateField: String?
        get() {
            val names = fields.map { it.name }.toSet()
            // A name from DATE_PRIORITY wins by name alone, even if that field is not a date, is
            // hidden or is read-only, and even if it is created_at or updated_at.
            DATE_PRIORITY.firstOrNull { it in names }?.let { return it }
            // Only when no priority name matches are system timestamps skipped. The result is null
            // when nothing qualifies.
            return fields.firstOrNull { it.kind == "date" && it.name != "created_at" && it.name != "updated_at" }?.name
        }

    /**
     * With duplicate names the first field wins; the result is null when no field matches.
     */
    fun field(name: String): CoreFieldContract? = fields.firstOrNull { it.name == name }
}
