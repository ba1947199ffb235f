/*
 * Stand-in control service: the routes of Work's Browse and contacts jobs. The subject counts
 * Browse shows over the Work desk's subjects; the contact list with its filter and facets, one
 * contact, create, edit, delete and merge (`core/merge/contacts`); the organization picker's search
 * and create, whose organizations are the desk's organization subjects. In memory, no canned answers.
 */
package work.starlings.stubs.control

import java.util.UUID
import work.starlings.stubs.control.ControlService.Refused
import work.starlings.android.workspace.work.SubjectPipelines
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.CoreMergeRequest
import work.starlings.contracts.CoreMergeResponse
import work.starlings.contracts.CoreMergeResponseData
import work.starlings.contracts.CoreMergeResponseDataEntity
import work.starlings.contracts.CrmContact
import work.starlings.contracts.CrmContactCreate
import work.starlings.contracts.CrmContactDeleteResponse
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmContactOptionsResponse
import work.starlings.contracts.CrmContactResponse
import work.starlings.contracts.CrmContactUpdate
import work.starlings.contracts.CrmContactsResponse
import work.starlings.contracts.CrmContactsResponseFacets
import work.starlings.contracts.CrmOrganizationCreate
import work.starlings.contracts.CrmOrganizationResponse
import work.starlings.contracts.CrmOrganizationResponseOrganization
import work.starlings.contracts.CrmOrganizationsResponse
import work.starlings.contracts.CrmOrganizationsResponseOrganizationsItem
import work.starlings.contracts.CrmSubjectCountsResponse
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.Patch

/** The workspace's contacts, and which merged-away contact lives on in which. */
class ContactBook {
    val contacts = linkedMapOf<String, CrmContactDetail>()
    val mergedInto = mutableMapOf<String, String>()
    val characteristics = listOf("futurist", "corporate", "academic")
    val languages = listOf("en", "de", "fr")
}

fun ControlService.contactsRoutes(desk: WorkDesk): ContactBook {
    val book = ContactBook()
    fun gone(): Nothing = throw Refused(404, null, "That contact is gone")
    fun organizationName(id: String?) = desk.subjects.firstOrNull { it.kind == CrmSubjectKind.ORGANIZATION && it.id == id }?.title
    fun <T> Patch<T>.or(old: T?): T? = if (this == Patch.Omit) old else valueOrNull

    route("GET", "/api/crm/subject-counts") { call ->
        val kind = CrmSubjectKind.of(call.query("kind") ?: throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "Say which kind"))
        val q = call.query("q")?.trim()?.lowercase().orEmpty()
        val rows = desk.subjects.filter { it.kind == kind && it.title.lowercase().contains(q) }
        // By stage, and "open" (every stage still open) and "all" as the status filter offers them.
        fun count(of: List<CrmSubjectWire>) = (of.groupingBy { it.status.orEmpty() }.eachCount() +
            mapOf("open" to of.count { SubjectPipelines.isOpen(SubjectPipelines.defaults, kind, it.pipelineId, it.status) }, "all" to of.size)).mapValues { it.value.toLong() }
        val split = kind == CrmSubjectKind.PROJECT
        json(CrmSubjectCountsResponse.serializer(), CrmSubjectCountsResponse(
            count(rows), count(rows.filter { it.isInternal == true }).takeIf { split }, count(rows.filter { it.isInternal != true }).takeIf { split },
        ))
    }

    route("GET", "/api/crm/contacts") { call ->
        // A comma-separated q (the calendar's guest addresses) matches any of its terms.
        val terms = call.query("q")?.lowercase()?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
        val limit = call.query("limit")?.toInt() ?: 100
        val shown = book.contacts.values.filter { c ->
            (terms.isNullOrEmpty() || (listOfNotNull(c.name, c.email, c.title, c.organizationName) + c.emails.orEmpty()).any { f -> terms.any { f.lowercase().contains(it) } }) &&
                (call.query("organization_id") == null || c.organizationId == call.query("organization_id")) &&
                (call.query("ids") == null || c.id in call.query("ids")!!.split(",")) &&
                (call.query("country") == null || c.country.equals(call.query("country"), ignoreCase = true)) &&
                (call.query("signals_outreach_status") == null || c.signalsOutreachStatus == call.query("signals_outreach_status")) &&
                (call.query("preferred_language") == null || c.preferredLanguage == call.query("preferred_language"))
        }
        val facets = CrmContactsResponseFacets(
            book.contacts.values.mapNotNull { it.country }.distinct(), book.contacts.values.mapNotNull { it.preferredLanguage }.distinct(),
        )
        val rows = shown.take(limit).map { CrmContact(it.id, it.name, it.email, it.emails, it.title, it.organizationName) }
        json(CrmContactsResponse.serializer(), CrmContactsResponse(rows, shown.size > limit, facets))
    }
    route("GET", "/api/crm/contacts/{id}") { call ->
        val asked = call.param("id")
        val kept = book.mergedInto[asked]
        val contact = book.contacts[kept ?: asked] ?: gone()
        json(CrmContactResponse.serializer(), CrmContactResponse(if (kept != null) contact.copy(mergedFrom = asked) else contact))
    }
    route("POST", "/api/crm/contacts") { call ->
        val create = call.read(CrmContactCreate.serializer())
        val organizationId = create.organizationId.valueOrNull
        val emails = create.emails.orEmpty()
        val contact = CrmContactDetail(
            id = "contact-" + UUID.randomUUID().toString().take(8), name = create.name, title = create.title.valueOrNull,
            organizationId = organizationId, organizationName = organizationName(organizationId), email = emails.firstOrNull(), emails = emails,
            country = create.country.valueOrNull, characteristics = create.characteristics.valueOrNull, preferredLanguage = create.preferredLanguage,
            signalsOutreachStatus = create.signalsOutreachStatus.valueOrNull, birthdayMonth = create.birthdayMonth.valueOrNull,
            birthdayDay = create.birthdayDay.valueOrNull, birthdayYear = create.birthdayYear.valueOrNull,
            projects = emptyList(), leads = emptyList(), interactions = emptyList(), metBy = emptyList(),
        )
        book.contacts[contact.id] = contact
        json(CrmContactResponse.serializer(), CrmContactResponse(contact), 201)
    }
    route("PATCH", "/api/crm/contacts/{id}") { call ->
        val old = book.contacts[call.param("id")] ?: gone()
        val update = call.read(CrmContactUpdate.serializer())
        val organizationId = update.organizationId.or(old.organizationId)
        val emails = update.emails ?: old.emails
        val contact = old.copy(
            name = update.name ?: old.name, title = update.title.or(old.title), organizationId = organizationId,
            organizationName = organizationName(organizationId), emails = emails, email = emails.firstOrNull(), country = update.country.or(old.country),
            characteristics = update.characteristics.or(old.characteristics), preferredLanguage = update.preferredLanguage ?: old.preferredLanguage,
            signalsOutreachStatus = update.signalsOutreachStatus.or(old.signalsOutreachStatus), birthdayMonth = update.birthdayMonth.or(old.birthdayMonth),
            birthdayDay = update.birthdayDay.or(old.birthdayDay), birthdayYear = update.birthdayYear.or(old.birthdayYear),
        )
        book.contacts[contact.id] = contact
        json(CrmContactResponse.serializer(), CrmContactResponse(contact))
    }
    route("DELETE", "/api/crm/contacts/{id}") { call ->
        val id = call.param("id")
        book.contacts.remove(id) ?: gone()
        json(CrmContactDeleteResponse.serializer(), CrmContactDeleteResponse(id, true))
    }
    route("GET", "/api/crm/contact-options") { _ ->
        json(CrmContactOptionsResponse.serializer(), CrmContactOptionsResponse(book.characteristics, book.languages))
    }
    // The first id is kept; the others fold into it and answer with it from then on.
    route("POST", "/api/core/merge/contacts") { call ->
        val ids = call.read(CoreMergeRequest.serializer()).ids.distinct()
        if (ids.size < 2 || ids.any { it !in book.contacts }) throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "Pick two contacts to merge")
        val kept = book.contacts.getValue(ids.first())
        val merged = ids.drop(1).map { book.contacts.remove(it)!! }
        book.contacts[kept.id] = kept.copy(emails = (kept.emails + merged.flatMap { it.emails }).distinct())
        merged.forEach { book.mergedInto[it.id] = kept.id }
        json(CoreMergeResponse.serializer(), CoreMergeResponse(CoreMergeResponseData(CoreMergeResponseDataEntity.CONTACTS, kept.id, ids)))
    }

    route("GET", "/api/crm/organizations") { call ->
        val q = call.query("q")?.trim()?.lowercase().orEmpty()
        val rows = desk.subjects.filter { it.kind == CrmSubjectKind.ORGANIZATION && it.title.lowercase().contains(q) }
        json(CrmOrganizationsResponse.serializer(), CrmOrganizationsResponse(rows.map { CrmOrganizationsResponseOrganizationsItem(it.id, it.title) }))
    }
    route("POST", "/api/crm/organizations") { call ->
        val name = call.read(CrmOrganizationCreate.serializer()).name
        val organization = CrmSubjectWire(id = "org-" + UUID.randomUUID().toString().take(8), kind = CrmSubjectKind.ORGANIZATION, title = name)
        desk.subjects += organization
        json(CrmOrganizationResponse.serializer(), CrmOrganizationResponse(CrmOrganizationResponseOrganization(organization.id, organization.title)), 201)
    }
    return book
}
