/*
 * Inline string wrapper serialized as its bare value, with two predefined creation sources.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class CrmTaskCreateSource(val value: String) {
    override fun toString(): String = value

    companion object {
        val TYPED = CrmTaskCreateSource("typed")

        val SUGGESTION = CrmTaskCreateSource("suggestion")

        /**
         * Other strings can still be constructed; known holds only these two.
         */
        val known: List<CrmTaskCreateSource> = listOf(TYPED, SUGGESTION)
    }
}
