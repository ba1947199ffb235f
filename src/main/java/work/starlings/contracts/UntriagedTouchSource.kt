package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Source of an untriaged touch. Open set: values outside [known] are
 * accepted as-is.
 */
@JvmInline
@Serializable
public value class UntriagedTouchSource(
    public val value: String,
) {
    /**
     * Returns the raw wire string, so interpolation and logging show "contact" rather than the
     * wrapper form.
     */
    override fun toString(): String = value
    public companion object {
        /** Someone reached out via a contact channel. */
        public val CONTACT: UntriagedTouchSource = UntriagedTouchSource("contact")
        /** A support case / ticket. */
        public val SUPPORT_CASE: UntriagedTouchSource = UntriagedTouchSource("support_case")
        /** A pricing request. */
        public val PRICING_REQUEST: UntriagedTouchSource = UntriagedTouchSource("pricing_request")
        /** A readiness assessment. */
        public val READINESS_ASSESSMENT: UntriagedTouchSource = UntriagedTouchSource("readiness_assessment")
        /**
         * Membership compares by the wrapped string, so a freshly built
         * UntriagedTouchSource("contact") counts as known; values not listed here remain valid
         * sources.
         */
        public val known: List<UntriagedTouchSource> = listOf(
            CONTACT,
            SUPPORT_CASE,
            PRICING_REQUEST,
            READINESS_ASSESSMENT,
        )
    }
}
