package work.starlings.android.workspace.work

import work.starlings.contracts.PeerWire

/**
 * The doors the Task kebab needs. openSubject asks Home to lay the subject's page. openTask opens a
 * task by id. confirmDelete is the two-step arrangement: Home asks for confirmation and, on the reply,
 * runs the delete. agents is the Head's roster and handOff hands the task to one of them; both
 * default to doing nothing.
 */
class TaskMenuDoors(
    val openSubject: (SubjectRef) -> Unit,
    val openTask: (String) -> Unit,
    val confirmDelete: (String, String) -> Unit,
    val agents: List<PeerWire> = emptyList(),
    val handOff: (HandOffRequest) -> Unit = {},
)
