package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * An open, string-backed enum-like value. The known values are `LOS_ANGELES`, `NEW_YORK`,
 * `SAO_PAULO`, `LISBON`, `LONDON`, `AMSTERDAM`, `RIYADH`, `DUBAI`, `MUMBAI`, and `TOKYO`;
 * [value] carries the **wire string** directly (for example `"losAngeles"`, `"newYork"`), so a
 * wire value outside [known] is kept as-is instead of being rejected the way a plain enum's
 * `valueOf` would.
 */
@JvmInline
@Serializable
public value class WorkspaceDefaultsTimeZonesItem(public val `value`: String) {
    /**
     * Property initializers run in declaration order, so known must stay after the ten constants
     * it lists. A new constant also has to be added to known, or a membership check will treat it
     * as unknown. Those checks compare the exact wire string, so "LosAngeles" or "los_angeles" is
     * unknown. The wire strings are camel-cased city names, not IANA zone IDs, so passing value
     * straight to java.time.ZoneId.of throws; it must be mapped to a real zone first.
     */
    public companion object {
        /**
         * `"losAngeles"` — Use the LOS_ANGELES value to denote when the LOS-ANGELES option is
         * selected.
         */
        public val LOS_ANGELES: WorkspaceDefaultsTimeZonesItem = WorkspaceDefaultsTimeZonesItem("losAngeles")

        /**
         * `"newYork"` — Use the NEW_YORK value to denote when the NEW-YORK option is selected.
         */
        public val NEW_YORK: WorkspaceDefaultsTimeZonesItem = WorkspaceDefaultsTimeZonesItem("newYork")

        /**
         * `"saoPaulo"` — Use the SAO_PAULO value to denote when the SAO-PAULO option is selected.
         */
        public val SAO_PAULO: WorkspaceDefaultsTimeZonesItem = WorkspaceDefaultsTimeZonesItem("saoPaulo")

        /**
         * `"lisbon"` — Use the LISBON value to denote when the LISBON option is selected.
         */
        public val LISBON: WorkspaceDefaultsTimeZonesItem = WorkspaceDefaultsTimeZonesItem("lisbon")

        /**
         * `"london"` — Use the LONDON value to denote when the LONDON option is selected.
         */
        public val LONDON: WorkspaceDefaultsTimeZonesItem = WorkspaceDefaultsTimeZonesItem("london")

        /**
         * `"amsterdam"` — Use the AMSTERDAM value to denote when the AMSTERDAM option is selected.
         */
        public val AMSTERDAM: WorkspaceDefaultsTimeZonesItem = WorkspaceDefaultsTimeZonesItem("amsterdam")

        /**
         * `"riyadh"` — Use the RIYADH value to denote when the RIYADH option is selected.
         */
        public val RIYADH: WorkspaceDefaultsTimeZonesItem = WorkspaceDefaultsTimeZonesItem("riyadh")

        /**
         * `"dubai"` — Use the DUBAI value to denote when the DUBAI option is selected.
         */
        public val DUBAI: WorkspaceDefaultsTimeZonesItem = WorkspaceDefaultsTimeZonesItem("dubai")

        /**
         * `"mumbai"` — Use the MUMBAI value to denote when the MUMBAI option is selected.
         */
        public val MUMBAI: WorkspaceDefaultsTimeZonesItem = WorkspaceDefaultsTimeZonesItem("mumbai")

        /**
         * `"tokyo"` — Use the TOKYO value to denote when the TOKYO option is selected.
         */
        public val TOKYO: WorkspaceDefaultsTimeZonesItem = WorkspaceDefaultsTimeZonesItem("tokyo")

        /**
         * The known values.
         */
        public val known: List<WorkspaceDefaultsTimeZonesItem> = listOf(LOS_ANGELES,
            NEW_YORK, SAO_PAULO,
            LISBON, LONDON,
            AMSTERDAM, RIYADH,
            DUBAI, MUMBAI,
            TOKYO)
    }
}
