/*
 * Defines the serializable wire shape of an untriaged touch record, mapping snake_case JSON keys
 * onto Kotlin properties through kotlinx.serialization annotations.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties defaulting to null may be absent from input, but every other property must be present
 * or decoding fails.
 */
@Serializable
public data class UntriagedTouchWire(
  val id: String,
  val source: UntriagedTouchSource,
  @SerialName("occurred_at") val occurredAt: String,
  val organization: UntriagedTouchOrganization? = null,
  val contact: UntriagedTouchContact,
  val preview: String,
  val dismissed: Boolean,
  @SerialName("dismissed_at") val dismissedAt: String? = null,
  val prefill: UntriagedTouchPrefill,
  @SerialName("existing_lead_id") val existingLeadId: String? = null,
  @SerialName("existing_offer_id") val existingOfferId: String? = null,
  @SerialName("source_record") val sourceRecord: UntriagedTouchSourceRecord,
)
