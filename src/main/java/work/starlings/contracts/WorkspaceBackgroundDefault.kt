/*
 * Union of default background shapes, where Other holds an unrecognized JSON object so it can be
 * written back as it was.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = WorkspaceBackgroundDefaultSerializer::class)
sealed interface WorkspaceBackgroundDefault {
    data class Other(val raw: JsonObject) : WorkspaceBackgroundDefault
}
