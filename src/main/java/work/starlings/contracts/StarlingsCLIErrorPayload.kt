/*
 * Serializable data class that carries an error's code and message as two required strings.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class StarlingsCLIErrorPayload(
    val code: String,
    val message: String,
)
