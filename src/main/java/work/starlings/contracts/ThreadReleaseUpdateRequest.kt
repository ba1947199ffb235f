/*
 * Serializable request body holding exactly one ThreadReleaseAction, encoded under the key action.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadReleaseUpdateRequest(val action: ThreadReleaseAction)
