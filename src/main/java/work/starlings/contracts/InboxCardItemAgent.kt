/*
 * Serializable pair of email and name that fills each InboxCardItem's agent field.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails if either is absent.
 */
@Serializable
public data class InboxCardItemAgent(val email: String, val name: String)
