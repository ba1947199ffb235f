/*
 * Serializable response holding untriaged touch entries in data plus a total count.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable data class UntriagedTouchesResponse(val data: List<UntriagedTouchWire>, val total: Long)
