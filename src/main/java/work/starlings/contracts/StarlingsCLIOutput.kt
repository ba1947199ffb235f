/*
 * Holds a command's result; both fields are optional and default to null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StarlingsCLIOutput(
    val transcript: String? = null,
    @SerialName(value = "waiting_guests")
    val waitingGuests: List<StarlingsCLIWaitingGuestState>? = null,
)
