/*
 * Lists the two push environments; each serializes as its lowercase wire name, and toString
 * returns that name.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PushEnvironment(public val value: String) {
    @SerialName("development") DEVELOPMENT("development"),
    @SerialName("production") PRODUCTION("production");

    override fun toString(): String = value
}
