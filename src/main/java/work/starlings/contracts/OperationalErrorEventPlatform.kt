package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * **Platform label.** Where the failure occurred.
 *
 * Open wire form — same rationale as [OperationalErrorEventOperation]:
 * any platform value round-trips with no decode cliff, so the known
 * values are advisory constants and decode never throws. See that
 * type's KDoc.
 */
@Serializable
@JvmInline
value class OperationalErrorEventPlatform(
    val value: String,
) {
    public companion object {
        /**
         * As with the operation constants, equality is by the exact, case-sensitive string, and a
         * platform added here joins [known] only if it is also added to that list.
         */
        public val CLOUDFLARE: OperationalErrorEventPlatform = OperationalErrorEventPlatform("cloudflare")
        public val MACOS: OperationalErrorEventPlatform = OperationalErrorEventPlatform("macos")
        public val IOS: OperationalErrorEventPlatform = OperationalErrorEventPlatform("ios")
        public val WEB: OperationalErrorEventPlatform = OperationalErrorEventPlatform("web")

        /** The platforms this library knows by name. **Not exhaustive**
         * and not a parse gate — see the class doc. */
        public val known: List<OperationalErrorEventPlatform> = listOf(
            CLOUDFLARE,
            MACOS,
            IOS,
            WEB,
        )
    }
}
