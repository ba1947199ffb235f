/*
 * Wraps a list of DocsSubject values as one kotlinx.serialization body under the key subjects.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.Serializable

@Serializable
data class DocsSetSubjects(
    val subjects: List<DocsSubject>,
)
