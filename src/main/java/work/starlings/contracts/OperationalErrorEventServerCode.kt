package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * **Server error code.**
 *
 * Same open-string rationale as [OperationalErrorEventPlatform] /
 * [OperationalErrorEventOperation]: a code this library does not yet
 * enumerate never throws on decode. See those types' KDoc.
 */
@Serializable
@JvmInline
value class OperationalErrorEventServerCode(
    val value: String,
) {
    public companion object {
        /**
         * Each string is the exact wire form. A code not listed here decodes to a value equal to
         * none of these constants, and a constant added here appears in [known] only if also
         * listed below.
         */
        public val CALENDAR_EXPIRED: OperationalErrorEventServerCode = OperationalErrorEventServerCode("calendar_expired")
        public val CALENDAR_FAILED: OperationalErrorEventServerCode = OperationalErrorEventServerCode("calendar_failed")
        public val OAUTH_FAILED: OperationalErrorEventServerCode = OperationalErrorEventServerCode("oauth_failed")
        public val UPSTREAM_SHAPE: OperationalErrorEventServerCode = OperationalErrorEventServerCode("upstream_shape")
        public val INTERNAL_ERROR: OperationalErrorEventServerCode = OperationalErrorEventServerCode("internal_error")

        /** The codes this library knows by name. **Not
         * exhaustive** and not a parse gate — see the class doc. */
        public val known: List<OperationalErrorEventServerCode> = listOf(
            CALENDAR_EXPIRED,
            CALENDAR_FAILED,
            OAUTH_FAILED,
            UPSTREAM_SHAPE,
            INTERNAL_ERROR,
        )
    }
}
