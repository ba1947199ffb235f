/*
 * Wraps a resolve action in a string value class that serializes as the bare string, with ANSWER
 * and DISMISS predefined.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
public value class AttentionResolveInputAction(public val value: String) {
    override fun toString(): String = value

    public companion object {
        public val ANSWER: AttentionResolveInputAction = AttentionResolveInputAction("answer")
        public val DISMISS: AttentionResolveInputAction = AttentionResolveInputAction("dismiss")
        /**
         * Lists only the predefined actions, and any other string still builds a valid action.
         */
        public val known: List<AttentionResolveInputAction> =
            listOf(
                ANSWER,
                DISMISS,
            )
    }
}
