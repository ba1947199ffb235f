/*
 * Wraps an audience string without validation, so unrecognised values still deserialize.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

// --- Thread Model ---

@JvmInline
@Serializable
value class ThreadAudience(val value: String) {
    companion object {
        val MEMBERS = ThreadAudience("members")
        val EVERYONE = ThreadAudience("everyone")

        /**
         * Lists only the predefined audiences; other strings can still be represented.
         */
        val known = listOf(MEMBERS, EVERYONE)
    }
}
