package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Polymorphic reference to a unit of agent work, identified by its kind and id.
 */
@Serializable
public data class AgentCancelRef(
    val kind: AgentCancelRefKind,
    val id: String,
)
