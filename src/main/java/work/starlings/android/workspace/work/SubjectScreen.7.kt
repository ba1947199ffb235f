package work.starlings.android.workspace.work

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import work.starlings.android.workspace.team.ThreadFocus
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmInteraction
import work.starlings.contracts.CrmTaskWire

// State setters and recomposition restart helpers used by the subject screen and its task panes.

@Composable
private fun proposedTaskRowRestart(wire: CrmTaskWire, onAccept: () -> Unit, onDecline: () -> Unit) {
    ProposedTaskRow(wire, onAccept, onDecline)
}

@Composable
private fun <T> segmentedRestart(segments: List<Pair<T, String>>, selected: T, enabled: Boolean, onSelect: (T) -> Unit) {
    // T is inferred from the segment keys, so selected and onSelect must use that same key type.
    Segmented(segments, selected, enabled, onSelect)
}

@Composable
private fun subjectScreenRestart(
    store: WorkStore,
    ref: SubjectRef,
    onAction: () -> Unit,
    onPairAction: (Any?, Any?) -> Unit,
    subject: WorkRoute.Subject,
    onSecondAction: () -> Unit,
    onValue: (Any?) -> Unit,
    onSecondValue: (Any?) -> Unit,
    onFourValues: (Any?, Any?, Any?, Any?) -> Unit,
    onThirdValue: (Any?) -> Unit,
    onSecondPair: (Any?, Any?) -> Unit
) {
    // Arguments pass by position. onValue, onSecondValue and onThirdValue share one type, as do
    // onPairAction and onSecondPair. A reordering here still compiles but sends each callback to
    // the wrong slot, so keep this list in SubjectScreen's parameter order.
    SubjectScreen(store, ref, onAction, onPairAction, subject, onSecondAction, onValue, onSecondValue, onFourValues, onThirdValue, onSecondPair)
}

@Composable
private fun subjectScreenRestartB(
    store: WorkStore,
    ref: SubjectRef,
    onAction: () -> Unit,
    onPairAction: (Any?, Any?) -> Unit,
    subject: WorkRoute.Subject,
    onSecondAction: () -> Unit,
    onValue: (Any?) -> Unit,
    onSecondValue: (Any?) -> Unit,
    onFourValues: (Any?, Any?, Any?, Any?) -> Unit,
    onThirdValue: (Any?) -> Unit,
    onSecondPair: (Any?, Any?) -> Unit
) {
    // This forwards the same way as subjectScreenRestart, and the same ordering rule applies.
    SubjectScreen(store, ref, onAction, onPairAction, subject, onSecondAction, onValue, onSecondValue, onFourValues, onThirdValue, onSecondPair)
}

@Composable
private fun subjectScreenRestartC(
    store: WorkStore,
    ref: SubjectRef,
    onAction: () -> Unit,
    onPairAction: (Any?, Any?) -> Unit,
    subject: WorkRoute.Subject,
    onSecondAction: () -> Unit,
    onValue: (Any?) -> Unit,
    onSecondValue: (Any?) -> Unit,
    onFourValues: (Any?, Any?, Any?, Any?) -> Unit,
    onThirdValue: (Any?) -> Unit,
    onSecondPair: (Any?, Any?) -> Unit
) {
    // This forwards the same way again. Keep all three lists matching SubjectScreen's signature.
    SubjectScreen(store, ref, onAction, onPairAction, subject, onSecondAction, onValue, onSecondValue, onFourValues, onThirdValue, onSecondPair)
}

@Composable
private fun subjectTaskRowRestart(
    wire: CrmTaskWire,
    time: Long,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit
) {
    SubjectTaskRow(wire, time, onOpen, onToggle, onDelete)
}

@Composable
private fun subjectTasksPaneRestart(
    store: WorkStore,
    state: SubjectTasksState,
    ref: SubjectRef,
    onTask: (CrmTaskWire) -> Unit
) {
    SubjectTasksPane(store, state, ref, onTask)
}

/**
 * Each setter replaces the whole held value and does not merge into it. The write goes through
 * MutableState, so composables that read it are scheduled to recompose.
 */
private fun setHandOffRequest(state: MutableState<HandOffRequest>, request: HandOffRequest) {
    state.value = request
}

/**
 * This takes any Pair<String, String> state, the same as setStringPair, so nothing in the type
 * ties it to one particular state.
 */
private fun setSubjectTasksPair(state: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    state.value = pair
}

private fun setGoals(state: MutableState<List<CrmGoal>>, goals: List<CrmGoal>) {
    state.value = goals
}

private fun setText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setThreadFocus(state: MutableState<ThreadFocus>, focus: ThreadFocus) {
    state.value = focus
}

private fun setInteraction(state: MutableState<CrmInteraction>, interaction: CrmInteraction) {
    state.value = interaction
}

private fun setInteractionDraft(state: MutableState<InteractionDraft>, draft: InteractionDraft) {
    state.value = draft
}

private fun setStringPair(state: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    state.value = pair
}

private fun setDocumentsSheet(state: MutableState<DocumentsSheet>, sheet: DocumentsSheet) {
    state.value = sheet
}

private fun setTaskDraft(state: MutableState<TaskDraft>, draft: TaskDraft) {
    state.value = draft
}

private fun setSubjectPane(state: MutableState<SubjectPane>, pane: SubjectPane) {
    state.value = pane
}
