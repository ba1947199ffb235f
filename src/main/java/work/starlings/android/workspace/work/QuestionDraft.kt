/*
 * Keeps an immutable answer draft for an attention request: toggle and adopt return updated
 * copies, and canAnswer gates answering on state, freshness and recipient.
 */
package work.starlings.android.workspace.work

import work.starlings.contracts.AttentionOption
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.AttentionSelectionMode
import work.starlings.contracts.AttentionState

data class QuestionDraft(
    val request: AttentionRequest,
    val selected: Set<String> = emptySet(),
    val busy: Boolean = false,
    val fresh: Boolean = false,
) {
    /**
     * Email match ignores case; a null email never matches.
     */
    fun canAnswer(email: String?): Boolean =
        fresh && !busy && request.state == AttentionState.OPEN &&
            email?.lowercase() == request.recipientEmail.lowercase()

    fun toggle(id: String): QuestionDraft {
        if (request.options.none { it.id == id } || request.state != AttentionState.OPEN) return this
        // SINGLE mode replaces the selection; otherwise the id flips, e.g. {a} toggling b gives
        // {a,b}.
        val next = if (request.selectionMode == AttentionSelectionMode.SINGLE) setOf(id)
        else if (id in selected) selected - id else selected + id
        return copy(selected = next)
    }

    /**
     * An equal revision is still adopted; a non-open request clears the selection.
     */
    fun adopt(next: AttentionRequest): QuestionDraft =
        if (next.id != request.id || next.revision < request.revision) this
        else copy(
            request = next,
            selected = if (next.state != AttentionState.OPEN) emptySet() else selected,
        )

    /**
     * Follows option order, not selection order, and drops ids that are no longer options.
     */
    val chosen: List<String> get() = request.options.filter { it.id in selected }.map(AttentionOption::id)
    val terminal: AttentionState? get() = if (request.state == AttentionState.OPEN) null else request.state
}
