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

/**
 * The choices the field editors offer: rows of each related entity, this entity's characteristics
 * and the team members, loaded once per record (or once for a new record).
 */
@androidx.compose.runtime.Composable
internal fun rememberEditOptions(
    core: work.starlings.android.core.CoreAccess,
    contract: work.starlings.android.core.CoreEntityContract?,
    record: JsonObject?,
    creating: Boolean,
): CoreEditOptions {
    val options = androidx.compose.runtime.remember(contract?.id, creating) { androidx.compose.runtime.mutableStateOf(CoreEditOptions()) }
    androidx.compose.runtime.LaunchedEffect(contract?.id, record?.get("id"), creating) {
        val contract = contract ?: return@LaunchedEffect
        val entities = contract.fields.mapNotNull { it.relationEntity }.distinct()
        options.value = CoreEditOptions(
            relations = entities.associateWith { core.relationOptions(it) },
            characteristics = core.characteristics(contract.id),
            members = core.members(),
        )
    }
    return options.value
}
