/*
 * Pure data pairing a keyed subject reference with two counts, theirs and mine.
 */
package work.starlings.android.workspace.team

import work.starlings.android.workspace.work.SubjectRef

data class SharedSubject(
    val key: String,
    val subject: SubjectRef,
    val theirs: Int,
    val mine: Int,
)
