package work.starlings.android.workspace.calendar

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected

/** Accessibility for a strip day: its label, the button role and the selection state. */
private class AgendaStripItemSemantics(
    private val label: String,
    private val selected: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Role and selection let screen readers announce the day as a button and say whether it is
     * chosen.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = label
        receiver.role = Role.Button
        receiver.selected = selected
    }
}
