/*
 * Converts between JSON objects and the InboxItem variants, keyed by the "source" field. Decoding
 * reads the discriminator string and passes the whole object to the matching concrete serializer,
 * while encoding picks a serializer by the value's runtime type. An unrecognised source is kept as
 * InboxItem.Other holding the original object, and encoding returns that object unchanged, so
 * unknown items round-trip without loss.
 */
package work.starlings.contracts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Routes an [InboxItem] by its `source` discriminator. An unknown source
 * lands as [InboxItem.Other] instead of failing.
 */
object InboxItemSerializer : WireUnionSerializer<InboxItem>(
    "work.starlings.contracts.InboxItem",
    "source",
) {
    /**
     * Matching is an exact, case-sensitive string comparison: "note" decodes as InboxNoteItem, but
     * "Note", or any other string without a case here, falls to Other with the untouched element.
     * The source "mention" maps to InboxTalkItem, so discriminator values and class names do not
     * always line up.
     */
    override fun decode(json: Json, discriminator: String, element: JsonObject): InboxItem = when (discriminator) {
        "submission" -> json.decodeFromJsonElement(InboxSubmissionItem.serializer(), element)
        "question" -> json.decodeFromJsonElement(InboxQuestionItem.serializer(), element)
        "card" -> json.decodeFromJsonElement(InboxCardItem.serializer(), element)
        "note" -> json.decodeFromJsonElement(InboxNoteItem.serializer(), element)
        "task" -> json.decodeFromJsonElement(InboxTaskItem.serializer(), element)
        "booking" -> json.decodeFromJsonElement(InboxBookingItem.serializer(), element)
        "guest" -> json.decodeFromJsonElement(InboxGuestItem.serializer(), element)
        "sales" -> json.decodeFromJsonElement(InboxSalesItem.serializer(), element)
        "followup" -> json.decodeFromJsonElement(InboxFollowUpItem.serializer(), element)
        "decision" -> json.decodeFromJsonElement(InboxDecisionItem.serializer(), element)
        "interest" -> json.decodeFromJsonElement(InboxInterestItem.serializer(), element)
        "commercial" -> json.decodeFromJsonElement(InboxCommercialItem.serializer(), element)
        "mention" -> json.decodeFromJsonElement(InboxTalkItem.serializer(), element)
        "comment" -> json.decodeFromJsonElement(InboxCommentItem.serializer(), element)
        "invitation" -> json.decodeFromJsonElement(InboxInvitationItem.serializer(), element)
        "forwarded" -> json.decodeFromJsonElement(InboxForwardedItem.serializer(), element)
        else -> InboxItem.Other(element)
    }

    override fun encode(
        json: Json,
        value: InboxItem,
    ): JsonElement = when (value) {
        is InboxQuestionItem -> json.encodeToJsonElement(InboxQuestionItem.serializer(), value)
        is InboxCardItem -> json.encodeToJsonElement(InboxCardItem.serializer(), value)
        is InboxFollowUpItem -> json.encodeToJsonElement(InboxFollowUpItem.serializer(), value)
        is InboxDecisionItem -> json.encodeToJsonElement(InboxDecisionItem.serializer(), value)
        is InboxTalkItem -> json.encodeToJsonElement(InboxTalkItem.serializer(), value)
        is InboxTaskItem -> json.encodeToJsonElement(InboxTaskItem.serializer(), value)
        is InboxNoteItem -> json.encodeToJsonElement(InboxNoteItem.serializer(), value)
        is InboxSalesItem -> json.encodeToJsonElement(InboxSalesItem.serializer(), value)
        is InboxCommentItem -> json.encodeToJsonElement(InboxCommentItem.serializer(), value)
        is InboxBookingItem -> json.encodeToJsonElement(InboxBookingItem.serializer(), value)
        is InboxInvitationItem -> json.encodeToJsonElement(InboxInvitationItem.serializer(), value)
        is InboxForwardedItem -> json.encodeToJsonElement(InboxForwardedItem.serializer(), value)
        is InboxInterestItem -> json.encodeToJsonElement(InboxInterestItem.serializer(), value)
        is InboxCommercialItem -> json.encodeToJsonElement(InboxCommercialItem.serializer(), value)
        is InboxSubmissionItem -> json.encodeToJsonElement(InboxSubmissionItem.serializer(), value)
        is InboxGuestItem -> json.encodeToJsonElement(InboxGuestItem.serializer(), value)
        // Pass the preserved raw JSON back through verbatim.
        is InboxItem.Other -> value.raw
    }
}
