/*
 * Carries one subject's state as a JSON payload: a role string, a sales flag, work-list
 * preferences, per-source inbox toggles, and state rows, plus optional hidden kinds, modules,
 * board stages, pipelines and kind names.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * On decoding, the nullable fields that default to null may be absent from the JSON; every other
 * field is required, and kotlinx.serialization rejects input that lacks one. SerialName maps the
 * snake_case keys.
 */
@Serializable
data class SubjectStateResponseWire(
    val role: String,
    @SerialName("sales_enabled") val salesEnabled: Boolean,
    @SerialName("hidden_kinds") val hiddenKinds: List<SubjectStateResponseWireHiddenKindsItem>? = null,
    @SerialName("work_list") val workList: WorkListPreferencesWire,
    @SerialName("inbox_sources") val inboxSources: Map<String, Boolean>,
    @SerialName("inbox_available_sources") val inboxAvailableSources: List<SubjectStateResponseWireInboxAvailableSourcesItem>,
    @SerialName("work_modules") val workModules: List<SubjectStateResponseWireWorkModulesItem>? = null,
    @SerialName("board_hidden_stages") val boardHiddenStages: List<SubjectStateResponseWireBoardHiddenStagesItem>? = null,
    val pipelines: List<Pipeline>? = null,
    @SerialName("kind_names") val kindNames: KindNames? = null,
    val states: List<SubjectStateRow>,
)
