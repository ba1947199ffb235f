/*
 * Serializable record of a waiting guest, holding id, name and email as required strings.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class StarlingsCLIWaitingGuestState(
    val id: String,
    val name: String,
    val email: String,
)
