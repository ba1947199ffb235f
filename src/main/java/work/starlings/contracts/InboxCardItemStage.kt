/*
 * Wraps a stage string in a typed value serialized as the bare string, with two named constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class InboxCardItemStage(val value: String) {
    companion object {
        val REVIEW: InboxCardItemStage = InboxCardItemStage("review")
        val BLOCKED: InboxCardItemStage = InboxCardItemStage("blocked")

        /**
         * The constructor accepts any string; only these two appear here.
         */
        val known: List<InboxCardItemStage> = listOf(
            REVIEW,
            BLOCKED,
        )
    }
}
