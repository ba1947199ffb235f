package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Partial work preference update. Every field is optional; fields left null are not
 * encoded.
 */
@Serializable
public data class WorkPreferencesUpdate(
    @SerialName("sales_enabled") public val salesEnabled: Boolean? = null,
    @SerialName("hidden_kinds") public val hiddenKinds: List<WorkPreferencesUpdateHiddenKindsItem>? = null,
    @SerialName("work_list") public val workList: WorkListPreferencesWire? = null,
    @SerialName("inbox_sources") public val inboxSources: Map<String, Boolean>? = null,
    @SerialName("board_hidden_stages") public val boardHiddenStages: List<WorkPreferencesUpdateBoardHiddenStagesItem>? = null,
)
