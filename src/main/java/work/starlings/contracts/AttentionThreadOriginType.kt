package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Type of a thread question attention origin.
 *
 * Wraps the origin type string, e.g. `thread_question`.
 */
@Serializable
@JvmInline
value class AttentionThreadOriginType(
    val value: String,
) {
    override fun toString(): String = value

    companion object {
        val THREAD_QUESTION = AttentionThreadOriginType("thread_question")

        /**
         * Lists recognized values only; the constructor accepts any string, so unrecognized types
         * still decode.
         */
        val known = listOf(THREAD_QUESTION)
    }
}
