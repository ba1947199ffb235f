package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Who produced the change.
 *
 * @property name Display name, when known.
 * @property email Email address.
 */
@Serializable
public data class ThreadMessageChangeActor(
    val name: String? = null,
    val email: String,
)
