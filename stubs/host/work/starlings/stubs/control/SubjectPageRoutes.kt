/*
 * Stand-in control service, the subject page's routes: a subject's detail and its edits (project,
 * lead and organization fields, who is responsible), an organization's merge and deletion, offers (list, one offer, duplicate, the
 * buyer's decision) and licences. In memory, answering in the contracts' wire format. A subject's
 * detail starts from the Work desk's subject; what is written is kept here and read back. An
 * organization's detail names its projects and leads (the desk's) and its contacts (ContactsRoutes').
 */
package work.starlings.stubs.control

import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.CoreMergeRequest
import work.starlings.contracts.CoreMergeResponse
import work.starlings.contracts.CoreMergeResponseData
import work.starlings.contracts.CoreMergeResponseDataEntity
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.CrmOffer
import work.starlings.contracts.CrmOrganizationDeleteResponse
import work.starlings.contracts.CrmRelatedContact
import work.starlings.contracts.CrmRelatedRow
import work.starlings.contracts.CrmSubjectDetailResponse
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectRelated
import work.starlings.contracts.LicensesResponse
import work.starlings.contracts.OfferDecision
import work.starlings.contracts.OfferDecisionAccept
import work.starlings.contracts.OfferDuplicate
import work.starlings.contracts.OfferResponse
import work.starlings.contracts.OffersResponse
import work.starlings.contracts.wireJson

/** Subject details as written, offers by id and licences. */
class SubjectPageDesk {
    /** Details by "kind:id". */
    val details = LinkedHashMap<String, CrmSubjectDetailWire>()
    val offers = LinkedHashMap<String, OfferResponse>()
    val licenses = mutableListOf<CrmLicense>()
}

/** An offer as its lists show it. */
fun OfferResponse.row() = CrmOffer(offer.id, offer.title, offer.status, offer.totalAmount, offer.currency, offer.validUntil, offer.isAccepted, offer.createdAt, offer.leadId, offer.organizationId, offer.hasUnsentChanges, offer.shownStatus)

private val subjectPageDesks = WeakHashMap<ControlService, SubjectPageDesk>()

val ControlService.subjectPages: SubjectPageDesk get() = synchronized(subjectPageDesks) { subjectPageDesks.getOrPut(this) { SubjectPageDesk() } }

fun ControlService.subjectPageRoutes() {
    fun detail(call: ControlService.Call): CrmSubjectDetailWire {
        val key = "${call.param("kind")}:${call.param("id")}"
        val detail = subjectPages.details[key]
            ?: work.subjects.firstOrNull { it.kind.value == call.param("kind") && it.id == call.param("id") }?.let(work::detail)
            ?: throw ControlService.Refused(404, ControlErrorCodeValue.SUBJECT_NOT_FOUND, "That subject is gone")
        if (call.param("kind") != CrmSubjectKind.ORGANIZATION.value) return detail
        // An organization names its projects, leads and contacts as they stand now.
        fun rows(kind: CrmSubjectKind) = work.subjects.filter { it.kind == kind && it.organizationId == detail.id }.map { CrmRelatedRow(it.id, it.title, it.status) }
        val people = contacts.contacts.values.filter { it.organizationId == detail.id }.map { CrmRelatedContact(it.id, it.name, it.email, it.title) }
        return detail.copy(related = CrmSubjectRelated(rows(CrmSubjectKind.PROJECT), rows(CrmSubjectKind.LEAD), people))
    }
    fun offer(call: ControlService.Call) = subjectPages.offers[call.param("id")] ?: throw ControlService.Refused(404, null, "That offer is gone")

    route("GET", "/api/crm/subjects/{kind}/{id}") { call -> json(CrmSubjectDetailResponse.serializer(), CrmSubjectDetailResponse(detail(call))) }
    // Every field the body names replaces the stored one; a null clears it.
    route("PATCH", "/api/crm/subjects/{kind}/{id}") { call ->
        val before = wireJson.encodeToJsonElement(CrmSubjectDetailWire.serializer(), detail(call)).jsonObject
        val body = wireJson.parseToJsonElement(call.body).jsonObject
        // An organization's update calls its title name.
        val written = if (call.param("kind") == CrmSubjectKind.ORGANIZATION.value && "name" in body) JsonObject(body + ("title" to body.getValue("name"))) else body
        val after = wireJson.decodeFromJsonElement(CrmSubjectDetailWire.serializer(), JsonObject((before + written).filterValues { it != JsonNull }))
        subjectPages.details["${call.param("kind")}:${call.param("id")}"] = after
        work.subjects.replaceAll { s ->
            if (s.kind.value != call.param("kind") || s.id != after.id) s
            else s.copy(title = after.title, status = after.status, pipelineId = after.pipelineId, responsibleEmail = after.responsibleEmail)
                .let { if ("responsible_email" in written) it.copy(responsibleSetBy = call.signedIn.email, responsibleSetAt = work.stamp()) else it }
        }
        json(CrmSubjectDetailResponse.serializer(), CrmSubjectDetailResponse(after))
    }

    route("DELETE", "/api/crm/subjects/organization/{id}") { call ->
        val id = call.param("id")
        val gone = work.subjects.removeIf { it.kind.value == "organization" && it.id == id }
        subjectPages.details.remove("organization:$id")
        // Its contacts stay, without an organization.
        contacts.contacts.replaceAll { _, c -> if (c.organizationId == id) c.copy(organizationId = null, organizationName = null) else c }
        json(CrmOrganizationDeleteResponse.serializer(), CrmOrganizationDeleteResponse(id, gone))
    }

    // The first organization is kept: the others' contacts move to it and they are gone.
    route("POST", "/api/core/merge/organizations") { call ->
        val ids = call.read(CoreMergeRequest.serializer()).ids.distinct()
        val kept = work.subjects.firstOrNull { it.kind == CrmSubjectKind.ORGANIZATION && it.id == ids.first() }
        if (ids.size < 2 || kept == null) throw ControlService.Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "Pick two organizations to merge")
        work.subjects.removeIf { it.kind == CrmSubjectKind.ORGANIZATION && it.id in ids.drop(1) }
        contacts.contacts.replaceAll { _, c -> if (c.organizationId in ids) c.copy(organizationId = kept.id, organizationName = kept.title) else c }
        json(CoreMergeResponse.serializer(), CoreMergeResponse(CoreMergeResponseData(CoreMergeResponseDataEntity.ORGANIZATIONS, kept.id, ids)))
    }

    route("GET", "/api/crm/offers") { _ -> json(OffersResponse.serializer(), OffersResponse(subjectPages.offers.values.map { it.row() }, false)) }
    route("GET", "/api/crm/offers/{id}") { call -> json(OfferResponse.serializer(), offer(call)) }
    // A copy as a new draft, for the subject the body names (else the source's).
    route("POST", "/api/crm/offers/{id}/duplicate") { call ->
        val source = offer(call)
        val target = call.read(OfferDuplicate.serializer())
        val id = UUID.randomUUID().toString()
        val copy = source.copy(
            offer = source.offer.copy(
                id = id, status = "draft", shownStatus = "draft", isAccepted = false, acceptedAt = null, acceptedByName = null,
                acceptedByEmail = null, link = null, leadId = target.leadId ?: source.offer.leadId,
                organizationId = target.organizationId ?: source.offer.organizationId,
            ),
            versions = emptyList(),
        )
        subjectPages.offers[id] = copy
        json(OfferResponse.serializer(), copy)
    }
    // Accepting keeps the chosen optional lines and drops the others; declining only marks it.
    route("POST", "/api/crm/offers/{id}/decision") { call ->
        val source = offer(call)
        val answered = when (val decision = call.read(OfferDecision.serializer())) {
            is OfferDecisionAccept -> source.copy(
                offer = source.offer.copy(status = "accepted", shownStatus = "accepted", isAccepted = true, acceptedAt = work.stamp(), acceptedByName = decision.acceptedByName, acceptedByEmail = decision.acceptedByEmail),
                lines = source.lines.filter { !it.isOptional || it.id in decision.selectedOptionalIds.orEmpty() },
            )
            else -> source.copy(offer = source.offer.copy(status = "rejected", shownStatus = "rejected", isAccepted = false))
        }
        subjectPages.offers[answered.offer.id] = answered
        json(OfferResponse.serializer(), answered)
    }
    route("GET", "/api/crm/licenses") { _ -> json(LicensesResponse.serializer(), LicensesResponse(subjectPages.licenses.toList(), false)) }
}
