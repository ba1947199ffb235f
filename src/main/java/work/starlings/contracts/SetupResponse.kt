/*
 * Serializable setup status with step states, completion and on/off flags.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing next key decodes as null.
 */
@Serializable
data class SetupResponse(
    val steps: List<SetupStepState>,
    val next: String? = null,
    val complete: Boolean,
    val on: Boolean,
    @SerialName("can_turn_off") val canTurnOff: Boolean,
)
