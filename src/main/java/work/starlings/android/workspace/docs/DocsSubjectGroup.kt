/*
 * Holds a CRM subject together with a count and a docs kind string.
 */
package work.starlings.android.workspace.docs

import work.starlings.contracts.CrmSubjectWire

data class DocsSubjectGroup(
    val subject: CrmSubjectWire,
    val count: Int,
    val docsKind: String,
)
