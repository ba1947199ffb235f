/*
 * Holds one setup step's status in a serializable form.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The blocked field defaults to null when no blocker is given.
 */
@Serializable data class SetupStepState(
    val id: String,
    val done: Boolean,
    val required: Boolean,
    val blocked: SetupBlocker? = null,
)
