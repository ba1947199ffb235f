package work.starlings.contracts

import kotlinx.serialization.Serializable

/** A selectable response option: an id and its label. */
@Serializable
public data class AttentionOption(
    public val id: String,
    public val label: String,
)
