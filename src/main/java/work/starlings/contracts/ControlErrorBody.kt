/*
 * Serializable error payload where only error is required; requestId uses the JSON key request_id.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ControlErrorBody(
    val error: String,
    val code: ControlErrorCodeValue? = null,
    @SerialName("request_id")
    val requestId: String? = null,
    val field: String? = null,
)
