package work.starlings.contracts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive

/**
 * ignoreUnknownKeys lets payloads carrying fields this client lacks still decode. encodeDefaults =
 * false omits properties still equal to their defaults when encoding. With explicitNulls, null
 * properties are written as null, and a missing nullable field with no default fails to decode.
 */
val WireJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
    explicitNulls = true
}

// Discriminator accessors: the listed arms carry the value themselves,
// the Other arm reads it from its raw JSON.

val OfferDecision.decision: String
    get() = when (this) {
        is OfferDecisionAccept -> decision
        is OfferDecisionReject -> decision
        is OfferDecision.Other -> raw.getValue("decision").jsonPrimitive.content
    }

val AttentionOrigin.type: String
    get() = when (this) {
        is AttentionThreadOrigin -> type
        is AttentionDecisionOrigin -> type
        is AttentionOrigin.Other -> raw.getValue("type").jsonPrimitive.content
    }

val DocsAnnotationAnchor.type: String
    get() = when (this) {
        is DocsTextAnchor -> type
        is DocsPdfAnchor -> type
        is DocsAnnotationAnchor.Other -> raw.getValue("type").jsonPrimitive.content
    }

/**
 * For the Other arm, getValue throws if the key is absent and jsonPrimitive throws if the value is
 * not a primitive. An Other built by a WireUnionSerializer has already been checked for a string
 * under its key.
 */
val InboxItem.source: String
    get() = when (this) {
        is InboxQuestionItem -> source
        is InboxCardItem -> source
        is InboxFollowUpItem -> source
        is InboxDecisionItem -> source
        is InboxTalkItem -> source
        is InboxTaskItem -> source
        is InboxNoteItem -> source
        is InboxSalesItem -> source
        is InboxCommentItem -> source
        is InboxBookingItem -> source
        is InboxInvitationItem -> source
        is InboxForwardedItem -> source
        is InboxInterestItem -> source
        is InboxCommercialItem -> source
        is InboxSubmissionItem -> source
        is InboxGuestItem -> source
        is InboxItem.Other -> raw.getValue("source").jsonPrimitive.content
    }

val CrmSubjectCreate.kind: String
    get() = when (this) {
        is CrmLeadCreate -> kind
        is CrmProjectCreate -> kind
        is CrmSubjectCreate.Other -> raw.getValue("kind").jsonPrimitive.content
    }

val WorkspaceBackgroundDefault.mode: String
    get() = when (this) {
        is WorkspaceBackgroundGeneratedDefault -> mode
        is WorkspaceBackgroundImageDefault -> mode
        is WorkspaceBackgroundDefault.Other -> raw.getValue("mode").jsonPrimitive.content
    }
