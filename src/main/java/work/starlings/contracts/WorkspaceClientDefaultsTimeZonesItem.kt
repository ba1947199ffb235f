/*
 * Wraps a time-zone key as a value type that serializes as the bare string, with constants for ten
 * cities collected in `known`. The keys are camelCase city names such as "losAngeles", not
 * region/city zone IDs, so they need mapping before use as real zones.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class WorkspaceClientDefaultsTimeZonesItem(public val value: String) {
    public companion object {
        public val LOS_ANGELES: WorkspaceClientDefaultsTimeZonesItem =
            WorkspaceClientDefaultsTimeZonesItem("losAngeles")

        public val NEW_YORK: WorkspaceClientDefaultsTimeZonesItem = WorkspaceClientDefaultsTimeZonesItem("newYork")

        public val SAO_PAULO: WorkspaceClientDefaultsTimeZonesItem = WorkspaceClientDefaultsTimeZonesItem("saoPaulo")

        public val LISBON: WorkspaceClientDefaultsTimeZonesItem = WorkspaceClientDefaultsTimeZonesItem("lisbon")

        public val LONDON: WorkspaceClientDefaultsTimeZonesItem = WorkspaceClientDefaultsTimeZonesItem("london")

        public val AMSTERDAM: WorkspaceClientDefaultsTimeZonesItem = WorkspaceClientDefaultsTimeZonesItem("amsterdam")

        public val RIYADH: WorkspaceClientDefaultsTimeZonesItem = WorkspaceClientDefaultsTimeZonesItem("riyadh")

        public val DUBAI: WorkspaceClientDefaultsTimeZonesItem = WorkspaceClientDefaultsTimeZonesItem("dubai")

        public val MUMBAI: WorkspaceClientDefaultsTimeZonesItem = WorkspaceClientDefaultsTimeZonesItem("mumbai")

        public val TOKYO: WorkspaceClientDefaultsTimeZonesItem = WorkspaceClientDefaultsTimeZonesItem("tokyo")

        /**
         * This must stay after every constant, because companion properties initialize in
         * declaration order; placed earlier, it would capture unset values. Entries run west to
         * east, and decoding can still yield strings absent here.
         */
        public val known: List<WorkspaceClientDefaultsTimeZonesItem> = listOf(
            LOS_ANGELES,
            NEW_YORK,
            SAO_PAULO,
            LISBON,
            LONDON,
            AMSTERDAM,
            RIYADH,
            DUBAI,
            MUMBAI,
            TOKYO,
        )
    }
}
