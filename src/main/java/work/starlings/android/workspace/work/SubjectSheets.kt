package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import work.starlings.contracts.CrmSubjectWire

/**
 * The subject sheets' open state: the unified editor, the rename form, the
 * win dialog, the link picker and the meeting planner live behind one holder.
 */
class SubjectSheets {
    /** The unified subject editor to open: one (create or edit) at a time. */
    var editing: SubjectEditorTarget? by mutableStateOf(null)

    /** The subject whose rename form is open. */
    var renaming: CrmSubjectWire? by mutableStateOf(null)

    /** The subject whose won-and-converted confirmation is open. */
    var winning: CrmSubjectWire? by mutableStateOf(null)

    /** The subject a conversation is being linked to. */
    var linking: CrmSubjectWire? by mutableStateOf(null)

    /** The subject a meeting is being planned about. */
    var meetingAbout: CrmSubjectWire? by mutableStateOf(null)

    /** The context menu's doors onto the subject sheets. */
    fun doors(
        open: (CrmSubjectWire, SubjectPane, String?) -> Unit,
        keep: KeepDoors?,
        core: CoreDoors? = null,
    ): SubjectMenuDoors = SubjectMenuDoors(
        open = open,
        edit = { subject -> editing = SubjectEditorTarget(subject.kind, SubjectRef.of(subject)) },
        rename = { renaming = it },
        win = { winning = it },
        linkRepository = { linking = it },
        keep = keep,
        meet = { meetingAbout = it },
        core = core,
    )
}
