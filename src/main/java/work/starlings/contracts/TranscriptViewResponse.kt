/*
 * Carries the data of a transcript view as a serializable response model, mapping snake_case JSON
 * keys onto Kotlin properties through SerialName.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, artifact, category, deliveries, notes_stale and action_items must be present.
 * Every property declared with a null default may be absent from the input.
 */
@Serializable
public data class TranscriptViewResponse(
  val artifact: ArtifactMaterialResponse,
  val category: TranscriptViewResponseCategory,
  val deliveries: List<MeetingDelivery>,
  @SerialName("read_only") val readOnly: Boolean? = null,
  @SerialName("notes_stale") val notesStale: Boolean,
  @SerialName("action_items") val actionItems: List<MeetingActionItem>,
  @SerialName("decision_candidates") val decisionCandidates: List<TranscriptViewResponseDecisionCandidatesItem>? = null,
  val attendees: List<String>? = null,
  @SerialName("notes_context") val notesContext: String? = null,
  @SerialName("notes_by") val notesBy: TranscriptViewResponseNotesBy? = null,
  val format: MeetingFormat? = null,
  val room: Boolean? = null,
  val items: List<MeetingRecordItem>? = null,
)
