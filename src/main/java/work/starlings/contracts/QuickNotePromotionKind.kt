/*
 * Promotion kinds, each serialized under a lowercase snake_case name.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class QuickNotePromotionKind(val value: String) {
    @SerialName("task") TASK("task"),
    @SerialName("issue") ISSUE("issue"),
    @SerialName("retained_note") RETAINED_NOTE("retained_note"),
    @SerialName("message") MESSAGE("message"),
    @SerialName("doc") DOC("doc");

    override fun toString(): String = value
}
