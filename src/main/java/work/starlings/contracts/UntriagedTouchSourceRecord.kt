/*
 * Pairs a source type with a record id as one serializable value.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class UntriagedTouchSourceRecord(
    val type: UntriagedTouchSourceRecordType,
    val id: String,
)
