/*
 * Carries a work-list sort choice as its bare string on the wire, so decoding never rejects an
 * unlisted value.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class WorkListPreferencesWireSort(val value: String) {
    override fun toString(): String = value

    companion object {
        val ACTIVITY = WorkListPreferencesWireSort("activity")
        val UPCOMING = WorkListPreferencesWireSort("upcoming")
        val BUSIEST = WorkListPreferencesWireSort("busiest")
        val ALPHABETICAL = WorkListPreferencesWireSort("alphabetical")

        /**
         * Lists the four named sorts; a value outside this list is still a valid instance.
         */
        val known = listOf(
            ACTIVITY,
            UPCOMING,
            BUSIEST,
            ALPHABETICAL,
        )
    }
}
