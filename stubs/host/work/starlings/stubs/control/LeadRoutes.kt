/*
 * Stand-in control service, the subject editor's routes: creating a lead or project, editing,
 * renaming and winning one, and reading back what was written. In memory, on the Work desk's
 * subjects and tasks; what a list row doesn't carry (dates, notes, description, website, contacts,
 * tags, the project's context) is kept beside it, and a subject's detail reads both.
 */
package work.starlings.stubs.control

import java.util.UUID
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.CrmLeadCreate
import work.starlings.contracts.CrmLeadUpdate
import work.starlings.contracts.CrmLeadWin
import work.starlings.contracts.CrmLeadWinResponse
import work.starlings.contracts.CrmProjectCreate
import work.starlings.contracts.CrmProjectUpdate
import work.starlings.contracts.CrmSubjectCreate
import work.starlings.contracts.CrmSubjectDetailResponse
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.Patch
import work.starlings.stubs.control.ControlService.Refused

private fun <T> Patch<T>.or(old: T?): T? = when (this) {
    is Patch.Value -> value
    Patch.Null -> null
    Patch.Omit -> old
}

/** Registered before the Work routes, so a subject's detail is read here. */
fun ControlService.leadRoutes() {
    val details = mutableMapOf<String, CrmSubjectDetailWire>()
    fun invalid(message: String): Nothing = throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, message)
    fun row(kind: CrmSubjectKind, id: String) = work.subjects.firstOrNull { it.kind == kind && it.id == id }
        ?: throw Refused(404, ControlErrorCodeValue.SUBJECT_NOT_FOUND, "That subject is gone")
    fun organizationName(id: String?) = work.subjects.firstOrNull { it.kind == CrmSubjectKind.ORGANIZATION && it.id == id }?.title
    /** The detail as the row and what was written beside it have it. */
    fun detail(row: CrmSubjectWire): CrmSubjectDetailWire = work.detail(row).let { base ->
        details["${row.kind.value}:${row.id}"]?.copy(
            title = base.title, status = base.status, pipelineId = base.pipelineId, organizationId = base.organizationId,
            organizationName = base.organizationName, openTasks = base.openTasks, overdueTasks = base.overdueTasks,
        ) ?: base
    }
    /** Stores [detail] as the subject [kind] has it, its row first. */
    fun save(kind: CrmSubjectKind, detail: CrmSubjectDetailWire): CrmSubjectDetailWire {
        val stored = detail.copy(organizationName = organizationName(detail.organizationId))
        val before = work.subjects.indexOfFirst { it.kind == kind && it.id == detail.id }
        val row = (work.subjects.getOrNull(before) ?: CrmSubjectWire(id = detail.id, kind = kind, title = detail.title)).copy(
            title = stored.title, status = stored.status, pipelineId = stored.pipelineId, organizationId = stored.organizationId,
            organizationName = stored.organizationName, lastActivityAt = work.stamp(),
        )
        if (before < 0) work.subjects += row else work.subjects[before] = row
        details["${kind.value}:${detail.id}"] = stored
        return detail(row)
    }

    route("GET", "/api/crm/subjects/{kind}/{id}") { call ->
        json(CrmSubjectDetailResponse.serializer(), CrmSubjectDetailResponse(detail(row(CrmSubjectKind.of(call.param("kind")), call.param("id")))))
    }
    route("POST", "/api/crm/subjects") { call ->
        val id = UUID.randomUUID().toString()
        val saved = when (val create = call.read(CrmSubjectCreate.serializer())) {
            is CrmLeadCreate -> save(CrmSubjectKind.LEAD, CrmSubjectDetailWire(
                id, create.title.valueOrNull ?: invalid("A lead needs a title"), status = create.status.orEmpty(),
                pipelineId = create.pipelineId.valueOrNull, notes = create.notes.valueOrNull, startDate = create.startDate,
                organizationId = create.organizationId.valueOrNull, contactId = create.contactId.valueOrNull,
                characteristics = create.characteristics.valueOrNull,
            ))
            is CrmProjectCreate -> save(CrmSubjectKind.PROJECT, CrmSubjectDetailWire(
                id, create.title.ifBlank { invalid("A project needs a title") }, status = create.status.orEmpty(),
                pipelineId = create.pipelineId.valueOrNull, description = create.description.valueOrNull, url = create.url.valueOrNull,
                startDate = create.startDate.valueOrNull, endDate = create.endDate.valueOrNull,
                organizationId = create.organizationId.valueOrNull, contactIds = create.contactIds,
            ))
            else -> invalid("Say whether it is a lead or a project")
        }
        json(CrmSubjectDetailResponse.serializer(), CrmSubjectDetailResponse(saved))
    }
    route("PATCH", "/api/crm/subjects/{kind}/{id}") { call ->
        val kind = CrmSubjectKind.of(call.param("kind"))
        val old = detail(row(kind, call.param("id")))
        val saved = if (kind == CrmSubjectKind.LEAD) call.read(CrmLeadUpdate.serializer()).let { u ->
            old.copy(
                title = u.title.or(old.title) ?: old.title, status = u.status ?: old.status, pipelineId = u.pipelineId.or(old.pipelineId),
                startDate = u.startDate ?: old.startDate, notes = u.notes.or(old.notes), organizationId = u.organizationId.or(old.organizationId),
                contactId = u.contactId.or(old.contactId), characteristics = u.characteristics.or(old.characteristics),
                responsibleEmail = u.responsibleEmail.or(old.responsibleEmail),
            )
        } else call.read(CrmProjectUpdate.serializer()).let { u ->
            old.copy(
                title = u.title ?: old.title, status = u.status ?: old.status, pipelineId = u.pipelineId.or(old.pipelineId),
                description = u.description.or(old.description), url = u.url.or(old.url), startDate = u.startDate.or(old.startDate),
                endDate = u.endDate.or(old.endDate), organizationId = u.organizationId.or(old.organizationId),
                contactIds = u.contactIds ?: old.contactIds, characteristics = u.characteristics.or(old.characteristics),
                responsibleEmail = u.responsibleEmail.or(old.responsibleEmail), isInternal = u.isInternal ?: old.isInternal,
                specs = u.specs.or(old.specs), technical = u.technical.or(old.technical), research = u.research.or(old.research),
                design = u.design.or(old.design), contract = u.contract.or(old.contract), analytics = u.analytics.or(old.analytics),
                authentication = u.authentication.or(old.authentication), evid = u.evid.or(old.evid),
            )
        }
        if (saved.title.isBlank()) invalid("A subject needs a title")
        json(CrmSubjectDetailResponse.serializer(), CrmSubjectDetailResponse(save(kind, saved)))
    }
    // Winning a lead opens a project under it, moves the chosen tasks of the lead there and closes the lead as won.
    route("POST", "/api/crm/subjects/lead/{id}/win") { call ->
        val lead = detail(row(CrmSubjectKind.LEAD, call.param("id")))
        val win = call.read(CrmLeadWin.serializer())
        val project = save(CrmSubjectKind.PROJECT, CrmSubjectDetailWire(
            UUID.randomUUID().toString(), win.title.or(lead.title) ?: lead.title, status = "Active", startDate = work.stamp().take(10),
            organizationId = lead.organizationId, contactIds = listOfNotNull(lead.contactId),
        ))
        val (moved, unmoved) = win.taskIds.orEmpty().partition { work.tasks[it]?.leadId == lead.id }
        moved.forEach { id -> work.tasks[id] = work.tasks.getValue(id).copy(leadId = null, projectId = project.id, updatedAt = work.stamp()) }
        save(CrmSubjectKind.LEAD, lead.copy(status = "Closed Won"))
        json(CrmLeadWinResponse.serializer(), CrmLeadWinResponse(project, moved, unmoved, leadClosed = true))
    }
}
