package work.starlings.contracts

import kotlinx.serialization.Serializable

/** An item of a stage checklist, made of a key and its label. */
@Serializable data class StageChecklistItem(val key: String, val label: String)
