package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire form of the work list preferences.
 */
@Serializable
data class WorkListPreferencesWire(
    val sort: WorkListPreferencesWireSort,
    val group: WorkListPreferencesWireGroup,
    @SerialName("starred_only") val starredOnly: Boolean,
)
