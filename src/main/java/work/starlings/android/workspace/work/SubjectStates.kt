package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.SubjectStateRow

/**
 * Synced per-subject CRM state: the sales setting, the hidden kinds and the
 * starred and muted rows.
 */
data class SubjectStates(
    val salesEnabled: Boolean = false,
    val hiddenKinds: List<String>? = null,
    val rows: Map<String, SubjectStateRow> = emptyMap(),
    /** Whether this state is known; when not, every subject resolves plain. */
    val known: Boolean = false,
) {
    /** How one subject shows, from the synced rows. */
    fun resolved(subject: CrmSubjectWire): ResolvedSubjectState {
        // The defaults (salesEnabled false, hiddenKinds null) would otherwise hide every sales
        // subject before sync.
        if (!known) return ResolvedSubjectState.PLAIN
        // With no row, starred and muted are null and count as false.
        val row = rows[SubjectState.key(subject.kind.value, subject.id)]
        val group = SubjectState.group(subject.kind.value, subject.title, subject.isInternal)
        return SubjectState.resolve(group, salesEnabled, hiddenKinds, row?.starred, row?.muted)
    }
}
