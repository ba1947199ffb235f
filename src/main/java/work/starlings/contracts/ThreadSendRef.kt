/*
 * Pairs a ThreadMessageRefKind with a string id, serializable through kotlinx.serialization.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadSendRef(val kind: ThreadMessageRefKind, val id: String)
