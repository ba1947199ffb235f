package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which dispatch transport handled the invocation. Each entry serializes as
 * its [value].
 */
@Serializable
public enum class AgentInvocationKind(public val value: String) {
    @SerialName("manual") MANUAL("manual"),
    @SerialName("built_in_product") BUILT_IN_PRODUCT("built_in_product"),
    @SerialName("subscription") SUBSCRIPTION("subscription"),
    ;

    override fun toString(): String = value
}
