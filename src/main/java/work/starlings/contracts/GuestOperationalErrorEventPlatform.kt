/*
 * Wraps a platform name for guest operational error events in a serializable inline value class;
 * WEB is its only predefined value and the only entry in its known list.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
public value class GuestOperationalErrorEventPlatform(
    public val value: String,
) {
    public companion object {
        public val WEB: GuestOperationalErrorEventPlatform = GuestOperationalErrorEventPlatform("web")

        public val known: List<GuestOperationalErrorEventPlatform> = listOf(
            WEB
        )
    }
}
