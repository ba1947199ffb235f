/*
 * Wraps a direction string, with named constants in and out, as a value class serialized as the
 * bare string; toString yields that string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class MeetingProductDirection(val value: String) {
    override fun toString(): String = value

    companion object {
        val IN = MeetingProductDirection("in")
        val OUT = MeetingProductDirection("out")

        val known: List<MeetingProductDirection> = listOf(
            IN,
            OUT,
        )
    }
}
