/*
 * Serializable response pairing a meeting record item with an optional glossary entry; a missing
 * glossary_entry key decodes as null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingRecordItemMutationResponse(
    val item: MeetingRecordItem,
    @SerialName("glossary_entry") val glossaryEntry: GlossaryEntry? = null,
)
