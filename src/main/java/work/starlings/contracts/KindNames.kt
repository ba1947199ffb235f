/*
 * Serializable pair of kind names, one for leads and one for projects.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class KindNames(
    val lead: KindName,
    val project: KindName,
)
