/*
 * Defines the two kinds of recently closed item, which serialize and print as the same lowercase
 * strings.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CrmRecentlyClosedKind(val value: String) {
    @SerialName("task") TASK("task"),
    @SerialName("issue") ISSUE("issue"),
    ;

    override fun toString(): String = value
}
