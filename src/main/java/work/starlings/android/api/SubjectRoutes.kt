/*
 * Builds typed Route values for the CRM subject, goal, interaction, decision, merge and commercial
 * endpoints. Each Route holds path segments, an HTTP verb, an optional JSON body encoded with the
 * request type's serializer, optional query items, a Wire decoder for the typed response and a
 * user-facing failure message. Nothing is sent here, and the builders share no state, so they can
 * be called in any order. Subject writes (organization, project, lead, responsibility, merge) pass
 * SUBJECT_WRITE in reconcile and interaction writes pass INTERACTION_WRITE, while decision, goal
 * and offer writes and every read pass none. interactionsQuery maps a subject kind to the filter
 * that interactions takes, or to null.
 */
package work.starlings.android.api

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import work.starlings.android.api.Answer.Wire
import work.starlings.contracts.CoreMergeRequest
import work.starlings.contracts.CoreMergeResponse
import work.starlings.contracts.CrmDecisionCreate
import work.starlings.contracts.CrmDecisionResponse
import work.starlings.contracts.CrmDecisionsQuery
import work.starlings.contracts.CrmDecisionsResponse
import work.starlings.contracts.CrmGoalCreate
import work.starlings.contracts.CrmGoalResponse
import work.starlings.contracts.CrmGoalUpdate
import work.starlings.contracts.CrmInteractionCreate
import work.starlings.contracts.CrmInteractionDeleteResponse
import work.starlings.contracts.CrmInteractionResponse
import work.starlings.contracts.CrmInteractionUpdate
import work.starlings.contracts.CrmInteractionsQuery
import work.starlings.contracts.CrmInteractionsResponse
import work.starlings.contracts.CrmLeadUpdate
import work.starlings.contracts.CrmOrganizationDeleteResponse
import work.starlings.contracts.CrmOrganizationUpdate
import work.starlings.contracts.CrmProjectUpdate
import work.starlings.contracts.CrmSubjectCommercialResponse
import work.starlings.contracts.CrmSubjectDetailResponse
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.LicensesResponse
import work.starlings.contracts.OfferDecision
import work.starlings.contracts.OfferDuplicate
import work.starlings.contracts.OfferResponse
import work.starlings.contracts.OfferVersionResponse
import work.starlings.contracts.OffersResponse
import work.starlings.contracts.SubjectSubmissionResponse

// Typed builders for the CRM subject, goal, interaction, decision, merge and
// commercial routes.
object SubjectRoutes {

    // ---- Organizations ----

    fun updateOrganization(id: String, update: CrmOrganizationUpdate): Route<CrmSubjectDetailResponse> =
        Route(path = listOf("crm", "subjects", CrmSubjectKind.ORGANIZATION.value, id), method = "PATCH", body = json(CrmOrganizationUpdate.serializer(), update), answer = Wire(CrmSubjectDetailResponse.serializer()), failure = "Couldn’t save that organization", reconcile = listOf(SnapshotWrite.SUBJECT_WRITE))

    /**
     * Posts under core/merge rather than crm, with the ids wrapped in a CoreMergeRequest. The list
     * size is not checked here, so an empty or single-id list goes out unchanged. It carries
     * SUBJECT_WRITE like the other organization writes.
     */
    fun mergeOrganizations(ids: List<String>): Route<CoreMergeResponse> =
        Route(path = listOf("core", "merge", "organizations"), method = "POST", body = json(CoreMergeRequest.serializer(), CoreMergeRequest(ids)), answer = Wire(CoreMergeResponse.serializer()), failure = "Couldn’t merge those organizations", reconcile = listOf(SnapshotWrite.SUBJECT_WRITE))

    /**
     * Uses the same path as updateOrganization and differs only by the DELETE verb. It sends no
     * body.
     */
    fun deleteOrganization(id: String): Route<CrmOrganizationDeleteResponse> =
        Route(path = listOf("crm", "subjects", CrmSubjectKind.ORGANIZATION.value, id), method = "DELETE", answer = Wire(CrmOrganizationDeleteResponse.serializer()), failure = "Couldn’t delete that organization", reconcile = listOf(SnapshotWrite.SUBJECT_WRITE))

    // ---- Decisions ----

    fun decisions(kind: CrmSubjectKind, id: String): Route<CrmDecisionsResponse> =
        Route(path = listOf("crm", "decisions"), method = "GET", query = CrmDecisionsQuery(subjectKind = kind, subjectId = id).queryItems(), answer = Wire(CrmDecisionsResponse.serializer()), failure = "Couldn’t load decisions")

    /**
     * Posts to the crm/decisions path that decisions reads with GET. Unlike the subject writes, it
     * passes no reconcile entry.
     */
    fun createDecision(create: CrmDecisionCreate): Route<CrmDecisionResponse> =
        Route(path = listOf("crm", "decisions"), method = "POST", body = json(CrmDecisionCreate.serializer(), create), answer = Wire(CrmDecisionResponse.serializer()), failure = "Couldn’t record that decision")

    // ---- Goals ----

    fun createGoal(create: CrmGoalCreate): Route<CrmGoalResponse> =
        Route(path = listOf("crm", "goals"), method = "POST", body = json(CrmGoalCreate.serializer(), create), answer = Wire(CrmGoalResponse.serializer()), failure = "Couldn’t create that goal")

    /**
     * The goal id becomes the last path segment, and the PATCH body is whatever CrmGoalUpdate
     * serializes to.
     */
    fun updateGoal(id: String, update: CrmGoalUpdate): Route<CrmGoalResponse> =
        Route(path = listOf("crm", "goals", id), method = "PATCH", body = json(CrmGoalUpdate.serializer(), update), answer = Wire(CrmGoalResponse.serializer()), failure = "Couldn’t update that goal")

    // ---- Interactions ----

    fun interactions(query: CrmInteractionsQuery): Route<CrmInteractionsResponse> =
        Route(path = listOf("crm", "interactions"), method = "GET", query = query.queryItems(), answer = Wire(CrmInteractionsResponse.serializer()), failure = "Couldn’t load interactions")

    /**
     * Each of the three interaction writes lists INTERACTION_WRITE, not SUBJECT_WRITE, even when
     * the interaction belongs to a subject.
     */
    fun createInteraction(create: CrmInteractionCreate): Route<CrmInteractionResponse> =
        Route(path = listOf("crm", "interactions"), method = "POST", body = json(CrmInteractionCreate.serializer(), create), answer = Wire(CrmInteractionResponse.serializer()), failure = "Couldn’t log that interaction", reconcile = listOf(SnapshotWrite.INTERACTION_WRITE))

    /**
     * Targets crm/interactions/{id} with a PATCH carrying the serialized CrmInteractionUpdate.
     */
    fun updateInteraction(id: String, update: CrmInteractionUpdate): Route<CrmInteractionResponse> =
        Route(path = listOf("crm", "interactions", id), method = "PATCH", body = json(CrmInteractionUpdate.serializer(), update), answer = Wire(CrmInteractionResponse.serializer()), failure = "Couldn’t save that interaction", reconcile = listOf(SnapshotWrite.INTERACTION_WRITE))

    /**
     * Uses the same path as updateInteraction, sends no body, and decodes a delete-specific
     * response type.
     */
    fun deleteInteraction(id: String): Route<CrmInteractionDeleteResponse> =
        Route(path = listOf("crm", "interactions", id), method = "DELETE", answer = Wire(CrmInteractionDeleteResponse.serializer()), failure = "Couldn’t delete that interaction", reconcile = listOf(SnapshotWrite.INTERACTION_WRITE))

    // ---- Projects, leads and responsibility ----

    fun updateProject(id: String, update: CrmProjectUpdate): Route<CrmSubjectDetailResponse> =
        Route(path = listOf("crm", "subjects", CrmSubjectKind.PROJECT.value, id), method = "PATCH", body = json(CrmProjectUpdate.serializer(), update), answer = Wire(CrmSubjectDetailResponse.serializer()), failure = "Couldn’t update CRM subject", reconcile = listOf(SnapshotWrite.SUBJECT_WRITE))

    /**
     * Shares its failure text and response type with updateProject, differing only in the kind
     * segment and body type. For id "42" the path segments are crm, subjects, LEAD.value, 42.
     */
    fun updateLead(id: String, update: CrmLeadUpdate): Route<CrmSubjectDetailResponse> =
        Route(path = listOf("crm", "subjects", CrmSubjectKind.LEAD.value, id), method = "PATCH", body = json(CrmLeadUpdate.serializer(), update), answer = Wire(CrmSubjectDetailResponse.serializer()), failure = "Couldn’t update CRM subject", reconcile = listOf(SnapshotWrite.SUBJECT_WRITE))

    // A null email clears responsibility.
    fun setResponsible(kind: CrmSubjectKind, id: String, email: String?): Route<CrmSubjectDetailResponse> =
        Route(path = listOf("crm", "subjects", kind.value, id), method = "PATCH", body = buildJsonObject { put("responsible_email", email?.let(::JsonPrimitive) ?: JsonNull) }.toString(), answer = Wire(CrmSubjectDetailResponse.serializer()), failure = "Couldn’t change who is responsible", reconcile = listOf(SnapshotWrite.SUBJECT_WRITE))

    // Interaction filter for a subject; null for kinds without one.
    fun interactionsQuery(
        kind: CrmSubjectKind,
        id: String,
    ): CrmInteractionsQuery? = when (kind) {
        // Each supported kind sets exactly one filter field. For example, PROJECT with id "p1"
        // yields CrmInteractionsQuery(projectId = "p1").
        CrmSubjectKind.PROJECT -> CrmInteractionsQuery(projectId = id)
        // Leads filter on leadId, so interactions for a lead never match on project or
        // organization ids.
        CrmSubjectKind.LEAD -> CrmInteractionsQuery(leadId = id)
        // Any kind not listed here falls to the else branch and returns null, so callers must skip
        // loading interactions for those kinds rather than call interactions.
        CrmSubjectKind.ORGANIZATION -> CrmInteractionsQuery(organizationId = id)
        else -> null
    }

    // ---- Commercial ----

    fun commercial(kind: CrmSubjectKind, id: String): Route<CrmSubjectCommercialResponse> =
        Route(path = listOf("crm", "subjects", kind.value, id, "commercial"), method = "GET", answer = Wire(CrmSubjectCommercialResponse.serializer()), failure = "Couldn’t load offers and licenses")

    /**
     * Takes no arguments and sends no query, so it fetches the whole offer list under crm/offers.
     * It differs from commercial, which is scoped to one subject.
     */
    fun offers(): Route<OffersResponse> =
        Route(path = listOf("crm", "offers"), method = "GET", answer = Wire(OffersResponse.serializer()), failure = "Couldn’t load offers.")

    /**
     * Like offers, it takes no arguments and sends no query, fetching licenses under crm/licenses.
     */
    fun licenses(): Route<LicensesResponse> =
        Route(path = listOf("crm", "licenses"), method = "GET", answer = Wire(LicensesResponse.serializer()), failure = "Couldn’t load licenses.")

    /**
     * Appends the offer id as a path segment beneath crm/offers.
     */
    fun offer(id: String): Route<OfferResponse> =
        Route(path = listOf("crm", "offers", id), method = "GET", answer = Wire(OfferResponse.serializer()), failure = "Couldn’t load the offer.")

    /**
     * The version number is turned into a path segment as is, so version 3 gives
     * crm/offers/{id}/versions/3. No range check is made, so -1 would be sent as "-1".
     */
    fun offerVersion(id: String, version: Int): Route<OfferVersionResponse> =
        Route(path = listOf("crm", "offers", id, "versions", version.toString()), method = "GET", answer = Wire(OfferVersionResponse.serializer()), failure = "Couldn’t load that version.")

    /**
     * The serialized OfferDuplicate is the POST body, and the reply is decoded as an
     * OfferResponse.
     */
    fun duplicateOffer(id: String, target: OfferDuplicate): Route<OfferResponse> =
        Route(path = listOf("crm", "offers", id, "duplicate"), method = "POST", body = json(OfferDuplicate.serializer(), target), answer = Wire(OfferResponse.serializer()), failure = "Couldn’t duplicate the offer.")

    /**
     * Posts the serialized OfferDecision to the offer's decision sub-path. Like duplicateOffer, it
     * passes no reconcile entry.
     */
    fun recordOfferDecision(id: String, decision: OfferDecision): Route<OfferResponse> =
        Route(path = listOf("crm", "offers", id, "decision"), method = "POST", body = json(OfferDecision.serializer(), decision), answer = Wire(OfferResponse.serializer()), failure = "Couldn’t record the answer.")

    /**
     * The kind segment is fixed to LEAD, so this route only reads submissions for leads. Other
     * kinds have no builder here.
     */
    fun leadSubmission(id: String): Route<SubjectSubmissionResponse> =
        Route(path = listOf("crm", "subjects", CrmSubjectKind.LEAD.value, id, "submission"), method = "GET", answer = Wire(SubjectSubmissionResponse.serializer()), failure = "Couldn’t load the answers")
}
