/*
 * Wraps a string as an inline serializable value, so a room configuration kind is encoded as its
 * raw string and prints as that string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
public value class OwnerHostRoomConfigurationKind public constructor(public val value: String) {
    override fun toString(): String = value

    public companion object {
        public val PERMANENT: OwnerHostRoomConfigurationKind = OwnerHostRoomConfigurationKind("permanent")
        /**
         * The constructor accepts any string, so a kind outside this list still decodes and
         * round-trips unchanged.
         */
        public val known: List<OwnerHostRoomConfigurationKind> = listOf(PERMANENT)
    }
}
