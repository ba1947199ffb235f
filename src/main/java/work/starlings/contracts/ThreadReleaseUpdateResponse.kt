/*
 * Serializable response body wrapping exactly one ThreadMessageWire, encoded under the key
 * message.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadReleaseUpdateResponse(val message: ThreadMessageWire)
