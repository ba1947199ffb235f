package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Device kind, kept as a free-form string. Values outside [known] are allowed.
 */
@JvmInline
@Serializable
value class PeerKindValue(val value: String) {
    companion object {
        /**
         * Encodes as the bare string "human", because a serializable value class writes only its
         * wrapped value.
         */
        val HUMAN = PeerKindValue("human")
        val AGENT = PeerKindValue("agent")

        /** The kinds that have a named constant. */
        val known: List<PeerKindValue> = listOf(HUMAN, AGENT)
    }
}
