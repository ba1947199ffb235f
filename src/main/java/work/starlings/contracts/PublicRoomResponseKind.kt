package work.starlings.contracts

import kotlinx.serialization.Serializable

// Response kind, carried on the wire as a plain string. Values outside `known`
// still deserialize.
@JvmInline
@Serializable
public value class PublicRoomResponseKind(public val value: String) {
    /**
     * Returns the raw wire string, so interpolation yields exactly what gets serialized.
     */
    override fun toString(): String = value

    public companion object {
        public val PERMANENT: PublicRoomResponseKind = PublicRoomResponseKind("permanent")

        public val known: List<PublicRoomResponseKind> = listOf(PERMANENT)
    }
}
