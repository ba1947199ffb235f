package work.starlings.android.workspace.work

import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.CrmTaskWire

/**
 * What the open carried - the full read when the calling surface held one, the summary otherwise.
 */
internal sealed interface TaskSource {
    /**
     * subject may be null, so a full read can arrive without its subject.
     */
    data class Full(val task: CrmTaskWire, val subject: SubjectRef?) : TaskSource
    data class Summary(val summary: CrmMyTaskWire) : TaskSource
}
