/*
 * A serializable subject entry for a document request, where system is optional and subjectId is
 * written as subject_id.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class DocsCreateDocumentRequestSubjectsItem(
    val system: String? = null,
    val kind: DocsCreateDocumentRequestSubjectsItemKind,
    @SerialName("subject_id")
    val subjectId: String,
)
