/*
 * Wraps a change-kind string in a serializable value class; any string decodes, and three named
 * constants give the expected values.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class ThreadChangeSourceRowChange(
    public val value: String
) {
    public companion object {
        public val CREATED: ThreadChangeSourceRowChange = ThreadChangeSourceRowChange("created")
        public val UPDATED: ThreadChangeSourceRowChange = ThreadChangeSourceRowChange("updated")
        public val DELETED: ThreadChangeSourceRowChange = ThreadChangeSourceRowChange("deleted")
        /**
         * Holds only the three constants, so a decoded value such as "moved" is still valid but
         * absent here.
         */
        public val known: List<ThreadChangeSourceRowChange> = listOf(
            CREATED,
            UPDATED,
            DELETED,
        )
    }
}
