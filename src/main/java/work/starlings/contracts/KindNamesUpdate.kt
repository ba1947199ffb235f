/*
 * Both fields default to null, so either key may be absent when decoded.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class KindNamesUpdate(
    val lead: KindName? = null,
    val project: KindName? = null,
)
