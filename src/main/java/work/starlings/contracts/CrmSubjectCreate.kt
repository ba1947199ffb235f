/*
 * Declares a sealed JSON union whose encoding and decoding CrmSubjectCreateSerializer handles,
 * with Other keeping unrecognized objects.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = CrmSubjectCreateSerializer::class)
sealed interface CrmSubjectCreate {
    /** An unrecognized variant, captured verbatim. */
    data class Other(val raw: JsonObject) : CrmSubjectCreate
}
