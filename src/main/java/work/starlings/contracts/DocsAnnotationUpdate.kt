package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Annotation update body.
 *
 * Two optional mutations:
 *  - edit body (`body_md`)
 *  - change status (`status`)
 */
@Serializable
data class DocsAnnotationUpdate(
    @SerialName("body_md") val bodyMd: String? = null,
    val status: DocsAnnotationUpdateStatus? = null,
)
