package work.starlings.android.workspace.docs

/** One CRM subject found by the autocomplete, paired with the name the drawer lists it under. */
data class DocsSubjectHit(val subject: DocsSubject, val name: String)
