/*
 * Holds one list response as untyped JSON objects, together with its paging metadata.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class CoreListEnvelope(
    val data: List<JsonObject>,
    val meta: CoreListMeta,
)
