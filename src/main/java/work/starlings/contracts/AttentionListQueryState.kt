package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The `query` parameter on pending attention reads. Values are open for future
 * states, so an unknown value survives round-trips verbatim via [value].
 */
@JvmInline
@Serializable
public value class AttentionListQueryState(
    public val value: String,
) {
    public companion object {
        public val OPEN: AttentionListQueryState = AttentionListQueryState("open")

        public val ALL: AttentionListQueryState = AttentionListQueryState("all")

        /**
         * Only the states this SDK names. A value outside this list is still a valid instance and
         * keeps its string unchanged.
         */
        public val known: List<AttentionListQueryState> =
            listOf(OPEN, ALL)
    }

    // Tagged values must print as their wire string.
    override fun toString(): String = value
}
