package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectWire

/**
 * Every door a subject menu can open, passed as one bag. A surface whose
 * menu needs kept state carries [keep]; one that does not carries `null`.
 */
class SubjectMenuDoors(
    val open: (CrmSubjectWire, SubjectPane, String?) -> Unit,
    val edit: (CrmSubjectWire) -> Unit,
    val rename: (CrmSubjectWire) -> Unit,
    val win: (CrmSubjectWire) -> Unit,
    val linkRepository: (CrmSubjectWire) -> Unit,
    val keep: KeepDoors?,
    val meet: (CrmSubjectWire) -> Unit = {},
    /** Null where there is no core to reopen. */
    val core: CoreDoors? = null,
)
