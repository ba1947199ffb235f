/*
 * Copies the prefill of an untriaged touch into editable starting values for a Lead. The title,
 * organization and contact fields are taken as they are, and the notes are built through
 * SalesTouch.draftNotes.
 */
package work.starlings.android.workspace.work

import work.starlings.contracts.UntriagedTouchWire

/**
 * Editable starting values for a new Lead, taken from the prefill of an untriaged touch.
 */
data class LeadPrefill(
    val title: String,
    val notes: String,
    val organizationId: String?,
    val organizationName: String?,
    val contactId: String?,
    val contactName: String?,
) {
    companion object {
        /**
         * Only notes is derived; every other field is copied unchanged from touch.prefill.
         */
        fun of(touch: UntriagedTouchWire): LeadPrefill =
            LeadPrefill(
                title = touch.prefill.title,
                notes = SalesTouch.draftNotes(touch.prefill),
                organizationId = touch.prefill.organizationId,
                organizationName = touch.prefill.organizationName,
                contactId = touch.prefill.contactId,
                contactName = touch.prefill.contactName,
            )
    }
}
