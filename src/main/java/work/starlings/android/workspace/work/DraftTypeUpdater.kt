/*
 * Sets the draft's interaction type when called, keeping every other draft field unchanged.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState
import work.starlings.contracts.CrmInteractionType

/** Mirrors the kind picker into the draft. */
internal class DraftTypeUpdater(private val draft: MutableState<InteractionDraft>) :
    (CrmInteractionType) -> Unit {
    override fun invoke(type: CrmInteractionType) {
        // Assigning a fresh copy lets the state see a new value.
        draft.value = draft.value.copy(type = type)
    }
}
