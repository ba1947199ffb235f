/*
 * Serializable wrapper that carries a list of glossary entries in one field named entries.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class GlossaryResponse(val entries: List<GlossaryEntry>)
