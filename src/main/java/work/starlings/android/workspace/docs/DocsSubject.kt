/*
 * Serializable subject reference whose system defaults to core and is always encoded; ref joins
 * the three parts.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DocsSubject(
    @EncodeDefault val system: String = "core",
    val kind: String,
    @SerialName("subject_id") val subjectId: String,
) {
    /**
     * With system core, kind x and id 42 this gives core:x:42.
     */
    val ref: String get() = "$system:$kind:$subjectId"
}
