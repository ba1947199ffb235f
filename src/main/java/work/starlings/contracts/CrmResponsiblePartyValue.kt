package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The contract wire value for a responsible party. A value class, not an enum, so values outside the
 * reserved constant set (team/client/unassigned) still round-trip.
 */
@Serializable
@JvmInline
value class CrmResponsiblePartyValue(val value: String) {
    /**
     * Yields the bare wire string, so interpolation prints "team", not a wrapper.
     */
    override fun toString(): String = value

    companion object {
        val TEAM: CrmResponsiblePartyValue = CrmResponsiblePartyValue("team")
        val CLIENT: CrmResponsiblePartyValue = CrmResponsiblePartyValue("client")
        val UNASSIGNED: CrmResponsiblePartyValue = CrmResponsiblePartyValue("unassigned")
        /**
         * Holds only the reserved constants; a decoded value may fall outside this list.
         */
        val known: List<CrmResponsiblePartyValue> = listOf(TEAM, CLIENT, UNASSIGNED)
    }
}
