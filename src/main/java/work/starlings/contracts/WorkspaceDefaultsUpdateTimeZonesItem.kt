/*
 * Wraps a time-zone string in a value class that is serialized as the bare string. It has ten
 * predefined constants whose values are camel-case city names. The constructor has no check, so an
 * unlisted string still deserializes into an instance. Callers that need a recognised zone can
 * test for membership in the known list.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * String-backed contract value; the values known to this client are listed in [known].
 */
@JvmInline
@Serializable
public value class WorkspaceDefaultsUpdateTimeZonesItem(public val value: String) {
    /**
     * Yields the stored string; for example, NEW_YORK gives newYork.
     */
    override fun toString(): String = value

    public companion object {
        public val LOS_ANGELES: WorkspaceDefaultsUpdateTimeZonesItem = WorkspaceDefaultsUpdateTimeZonesItem("losAngeles")

        public val NEW_YORK: WorkspaceDefaultsUpdateTimeZonesItem = WorkspaceDefaultsUpdateTimeZonesItem("newYork")

        public val SAO_PAULO: WorkspaceDefaultsUpdateTimeZonesItem = WorkspaceDefaultsUpdateTimeZonesItem("saoPaulo")

        public val LISBON: WorkspaceDefaultsUpdateTimeZonesItem = WorkspaceDefaultsUpdateTimeZonesItem("lisbon")

        public val LONDON: WorkspaceDefaultsUpdateTimeZonesItem = WorkspaceDefaultsUpdateTimeZonesItem("london")

        public val AMSTERDAM: WorkspaceDefaultsUpdateTimeZonesItem = WorkspaceDefaultsUpdateTimeZonesItem("amsterdam")

        public val RIYADH: WorkspaceDefaultsUpdateTimeZonesItem = WorkspaceDefaultsUpdateTimeZonesItem("riyadh")

        public val DUBAI: WorkspaceDefaultsUpdateTimeZonesItem = WorkspaceDefaultsUpdateTimeZonesItem("dubai")

        public val MUMBAI: WorkspaceDefaultsUpdateTimeZonesItem = WorkspaceDefaultsUpdateTimeZonesItem("mumbai")

        public val TOKYO: WorkspaceDefaultsUpdateTimeZonesItem = WorkspaceDefaultsUpdateTimeZonesItem("tokyo")

        /**
         * Holds the ten constants in declaration order. An instance built from an unlisted string
         * is not contained here.
         */
        public val known: List<WorkspaceDefaultsUpdateTimeZonesItem> =
            listOf(LOS_ANGELES, NEW_YORK, SAO_PAULO, LISBON, LONDON, AMSTERDAM, RIYADH, DUBAI,
                MUMBAI, TOKYO)
    }
}
