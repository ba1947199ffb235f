/*
 * Holds a document's target folder path, serialized under the key folder_path.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class DocsMoveDocument(
    @SerialName("folder_path") val folderPath: String,
)
