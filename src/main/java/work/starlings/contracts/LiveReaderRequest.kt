/*
 * Defines a serializable request carrying required transcript-like lines plus optional meeting
 * context such as format, agenda part, chat, documents and terms.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only lines lacks a default, so decoding fails when it is absent; omitted optional fields decode
 * as null, and two fields use snake_case JSON keys.
 */
@Serializable
data class LiveReaderRequest(
  val lines: List<LiveReaderRequestLinesItem>,
  val format: MeetingFormat? = null,
  @SerialName("agenda_part")
  val agendaPart: String? = null,
  val tracked: List<LiveReaderRequestTrackedItem>? = null,
  val chat: List<LiveReaderRequestChatItem>? = null,
  val documents: List<LiveReaderRequestDocumentsItem>? = null,
  @SerialName("open_decisions")
  val openDecisions: List<LiveReaderRequestOpenDecisionsItem>? = null,
  val terms: List<LiveReaderRequestTermsItem>? = null,
)
