package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * A Project's lifecycle status, kept as an open string [value]; [known] lists the statuses
 * defined here.
 */
@Serializable
@JvmInline
value class CrmProjectStatus(val value: String) {
    companion object {
        val ACTIVE = CrmProjectStatus("Active")
        val PAUSED = CrmProjectStatus("Paused")
        val ARCHIVED = CrmProjectStatus("Archived")

        /**
         * Only the statuses defined here; other strings are still valid statuses, and matching is
         * case-sensitive.
         */
        val known: List<CrmProjectStatus> = listOf(
            ACTIVE,
            PAUSED,
            ARCHIVED,
        )
    }
}
