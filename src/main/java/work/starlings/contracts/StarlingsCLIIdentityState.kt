/*
 * Serializable identity made of name and email strings, both serialized under their property
 * names.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class StarlingsCLIIdentityState(
    val name: String,
    val email: String,
)
