/*
 * Pairs an attention request with whether its resolution was accepted.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class AttentionResolveResponse(val request: AttentionRequest, val accepted: Boolean)
