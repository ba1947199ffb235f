/*
 * Serializable inline wrapper for a room kind string, with permanent as its only predefined value.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
public value class OwnerRoomConfigurationKind(public val value: String) {
    public companion object {
        public val PERMANENT: OwnerRoomConfigurationKind = OwnerRoomConfigurationKind("permanent")

        /**
         * The constructor accepts any string, so decoded kinds can fall outside this list.
         */
        public val known: List<OwnerRoomConfigurationKind> = listOf(
            PERMANENT,
        )
    }
}
