package work.starlings.contracts

import kotlinx.serialization.Serializable

/** update 用。 */
@Serializable
data class GlossaryEntryUpdate(
    val term: String? = null,
    val aliases: List<String>? = null,
    val meaning: String? = null,
)
