/*
 * Serializable inline wrapper around a string, encoded as the bare string, with two predefined
 * constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
public value class SetupBlockerBy(public val value: String) {
    public companion object {
        public val ADMIN: SetupBlockerBy = SetupBlockerBy("admin")

        public val STARLINGS: SetupBlockerBy = SetupBlockerBy("starlings")

        /**
         * Any string still decodes, so this list covers only the predefined values.
         */
        public val known: List<SetupBlockerBy> = listOf(ADMIN, STARLINGS)
    }
}
