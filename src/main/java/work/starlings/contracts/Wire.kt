/*
 * Holds the shared JSON settings and a string accessor for each union's discriminator, so callers
 * get the tag the same way whether a value decoded into a named arm or into Other. Named arms
 * return the value of their own typed field, while Other reads the key from its raw JSON object.
 */
package work.starlings.contracts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive

val wireJson: Json = Json {
    // Keys this client does not model are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    // Properties whose value equals their declared default are left out of the encoded output.
    encodeDefaults = false
    // Null properties are written as explicit JSON nulls.
    explicitNulls = true
}

// Discriminator accessors: the listed arms carry the value themselves,
// the Other arm reads it from its raw JSON.

val OfferDecision.decision: String
    get() = when (this) {
        is OfferDecisionAccept -> decision.value
        is OfferDecisionReject -> decision.value
        is OfferDecision.Other -> raw.getValue("decision").jsonPrimitive.content
    }

/**
 * In the Other arm, getValue throws NoSuchElementException if the key is absent, and jsonPrimitive
 * throws IllegalArgumentException if the value is an array or object.
 */
val AttentionOrigin.type: String
    get() = when (this) {
        is AttentionThreadOrigin -> type.value
        is AttentionDecisionOrigin -> type.value
        is AttentionOrigin.Other -> raw.getValue("type").jsonPrimitive.content
    }

val DocsAnnotationAnchor.type: String
    get() = when (this) {
        is DocsTextAnchor -> type.value
        is DocsPdfAnchor -> type.value
        is DocsAnnotationAnchor.Other -> raw.getValue("type").jsonPrimitive.content
    }

/**
 * A new named inbox arm needs its own branch here, because the when must stay exhaustive.
 */
val InboxItem.source: String
    get() = when (this) {
        is InboxQuestionItem -> source.value
        is InboxCardItem -> source.value
        is InboxFollowUpItem -> source.value
        is InboxDecisionItem -> source.value
        is InboxTalkItem -> source.value
        is InboxTaskItem -> source.value
        is InboxNoteItem -> source.value
        is InboxSalesItem -> source.value
        is InboxCommentItem -> source.value
        is InboxBookingItem -> source.value
        is InboxInvitationItem -> source.value
        is InboxForwardedItem -> source.value
        is InboxInterestItem -> source.value
        is InboxCommercialItem -> source.value
        is InboxSubmissionItem -> source.value
        is InboxGuestItem -> source.value
        is InboxItem.Other -> raw.getValue("source").jsonPrimitive.content
    }

/**
 * content gives a number or boolean tag back as its text, for example 3 becomes "3".
 */
val CrmSubjectCreate.kind: String
    get() = when (this) {
        is CrmLeadCreate -> kind.value
        is CrmProjectCreate -> kind.value
        is CrmSubjectCreate.Other -> raw.getValue("kind").jsonPrimitive.content
    }

/**
 * The Other arm reads "mode" from the raw object, the same key the named arms carry.
 */
val WorkspaceBackgroundDefault.mode: String
    get() = when (this) {
        is WorkspaceBackgroundGeneratedDefault -> mode.value
        is WorkspaceBackgroundImageDefault -> mode.value
        is WorkspaceBackgroundDefault.Other -> raw.getValue("mode").jsonPrimitive.content
    }
