/*
 * Wraps a raw string as a typed entity kind, serialized by kotlinx.serialization as the bare
 * string, with named constants for three values.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class CoreMergeResponseDataEntity(public val value: String) {
    /**
     * The constructor accepts any string, so values outside known still build and round-trip;
     * known holds only these three constants.
     */
    public companion object {
        public val ORGANIZATIONS: CoreMergeResponseDataEntity = CoreMergeResponseDataEntity("organizations")
        public val CONTACTS: CoreMergeResponseDataEntity = CoreMergeResponseDataEntity("contacts")
        public val LEADS: CoreMergeResponseDataEntity = CoreMergeResponseDataEntity("leads")

        /** Known wire values. */
        public val known: List<CoreMergeResponseDataEntity> =
            listOf(ORGANIZATIONS, CONTACTS, LEADS)
    }
}
