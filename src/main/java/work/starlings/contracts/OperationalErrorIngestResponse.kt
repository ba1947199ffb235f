/*
 * Serializable ingest reply that carries a single Long count named accepted.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class OperationalErrorIngestResponse(public val accepted: Long)
