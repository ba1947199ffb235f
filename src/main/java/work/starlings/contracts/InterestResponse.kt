/*
 * A serializable reply body that holds only one boolean flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class InterestResponse(val ok: Boolean)
