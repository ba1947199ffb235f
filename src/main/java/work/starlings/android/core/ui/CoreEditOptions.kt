package work.starlings.android.core.ui

import work.starlings.android.core.CoreCharacteristicOption
import work.starlings.android.core.CoreMember
import kotlinx.serialization.json.JsonObject

/**
 * Every field defaults to empty, so CoreEditOptions() needs no loaded data.
 */
data class CoreEditOptions(
    val relations: Map<String, List<JsonObject>> = emptyMap(),
    val characteristics: List<CoreCharacteristicOption> = emptyList(),
    val members: List<CoreMember> = emptyList(),
)
