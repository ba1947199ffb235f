/*
 * Stand-in routes of the control service for a subject's history: the CRM interactions
 * (`crm/interactions`), listed by project, lead or organization, logged, edited and deleted. In
 * memory, answering in the contracts' wire format.
 */
package work.starlings.stubs.control

import java.time.Instant
import java.util.UUID
import work.starlings.contracts.CrmInteraction
import work.starlings.contracts.CrmInteractionContact
import work.starlings.contracts.CrmInteractionCreate
import work.starlings.contracts.CrmInteractionDeleteResponse
import work.starlings.contracts.CrmInteractionResponse
import work.starlings.contracts.CrmInteractionType
import work.starlings.contracts.CrmInteractionUpdate
import work.starlings.contracts.CrmInteractionsResponse
import work.starlings.contracts.Patch
import work.starlings.stubs.control.ControlService.Refused

/** The interactions logged so far, by id. */
class HistoryDesk {
    val interactions = LinkedHashMap<String, CrmInteraction>()
}

/** A PATCH field applied to [old]: omitted keeps it, null clears it, a value sets it. */
private fun <T> Patch<T>.over(old: T?): T? = if (this == Patch.Omit) old else valueOrNull

fun ControlService.historyRoutes(): HistoryDesk {
    val desk = HistoryDesk()
    fun find(id: String) = desk.interactions[id] ?: throw Refused(404, null, "That interaction is gone")

    route("GET", "/api/crm/interactions") { call ->
        val project = call.query("project_id")
        val lead = call.query("lead_id")
        val organization = call.query("organization_id")
        val shown = desk.interactions.values.filter {
            (project == null || it.projectId == project) && (lead == null || it.leadId == lead) &&
                (organization == null || it.organizationId == organization)
        }.sortedByDescending { it.occurredAt }
        json(CrmInteractionsResponse.serializer(), CrmInteractionsResponse(shown.take(call.query("limit")?.toInt() ?: shown.size)))
    }
    route("POST", "/api/crm/interactions") { call ->
        val body = call.read(CrmInteractionCreate.serializer())
        val interaction = CrmInteraction(
            id = UUID.randomUUID().toString(), title = body.title, type = CrmInteractionType(body.type.value),
            occurredAt = body.occurredAt, createdAt = Instant.ofEpochSecond(nowSeconds()).toString(),
            summaryMarkdown = body.summaryMarkdown.valueOrNull, url = body.url.valueOrNull,
            projectId = body.projectId.valueOrNull, leadId = body.leadId.valueOrNull, organizationId = body.organizationId.valueOrNull,
            contacts = body.contactIds.orEmpty().map(::CrmInteractionContact),
        )
        desk.interactions[interaction.id] = interaction
        json(CrmInteractionResponse.serializer(), CrmInteractionResponse(interaction), 201)
    }
    route("PATCH", "/api/crm/interactions/{id}") { call ->
        val old = find(call.param("id"))
        val body = call.read(CrmInteractionUpdate.serializer())
        val interaction = old.copy(
            type = body.type ?: old.type, title = body.title ?: old.title, occurredAt = body.occurredAt ?: old.occurredAt,
            summaryMarkdown = body.summaryMarkdown.over(old.summaryMarkdown), url = body.url.over(old.url),
            projectId = body.projectId.over(old.projectId), leadId = body.leadId.over(old.leadId),
            organizationId = body.organizationId.over(old.organizationId),
            contacts = body.contactIds?.map { id -> old.contacts.firstOrNull { it.id == id } ?: CrmInteractionContact(id) } ?: old.contacts,
        )
        desk.interactions[interaction.id] = interaction
        json(CrmInteractionResponse.serializer(), CrmInteractionResponse(interaction))
    }
    route("DELETE", "/api/crm/interactions/{id}") { call ->
        val id = find(call.param("id")).id
        desk.interactions.remove(id)
        json(CrmInteractionDeleteResponse.serializer(), CrmInteractionDeleteResponse(id, true))
    }
    return desk
}
