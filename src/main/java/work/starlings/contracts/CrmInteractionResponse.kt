/*
 * Serializable envelope nesting one CrmInteraction under the field named interaction.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmInteractionResponse(
    val interaction: CrmInteraction,
)
