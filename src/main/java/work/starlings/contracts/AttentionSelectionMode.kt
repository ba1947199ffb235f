/*
 * Enumerates single or multiple selection, where SerialName keeps the encoded form equal to value.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class AttentionSelectionMode(public val value: String) {
    @SerialName("single")
    SINGLE("single"),

    @SerialName("multiple")
    MULTIPLE("multiple");

    /**
     * Returns the lowercase value, not the constant name.
     */
    override fun toString(): String = value
}
