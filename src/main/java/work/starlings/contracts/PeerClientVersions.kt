/*
 * Serializable client version strings for each platform; a field missing from the input decodes to
 * null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class PeerClientVersions(
    val mac: String? = null,
    val ios: String? = null,
    val web: String? = null
)
