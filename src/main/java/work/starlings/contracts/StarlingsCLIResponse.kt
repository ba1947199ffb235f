/*
 * Serializable CLI reply with an ok flag and message, while the state, output and error payloads
 * are optional and default to null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class StarlingsCLIResponse(
    val version: Long,
    val id: String,
    val ok: Boolean,
    val message: String,
    val state: StarlingsCLIState? = null,
    val output: StarlingsCLIOutput? = null,
    val error: StarlingsCLIErrorPayload? = null,
)
