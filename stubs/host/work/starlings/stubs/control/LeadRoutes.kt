/*
 * Stand-in control service, the subject editor's routes: creating a lead or project and winning a
 * lead. In memory, on the Work desk's subjects and tasks; the whole detail is kept where the subject
 * page's routes (SubjectPageRoutes) read, edit and rename it.
 */
package work.starlings.stubs.control

import java.util.UUID
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.CrmLeadCreate
import work.starlings.contracts.CrmLeadWin
import work.starlings.contracts.CrmLeadWinResponse
import work.starlings.contracts.CrmProjectCreate
import work.starlings.contracts.CrmSubjectCreate
import work.starlings.contracts.CrmSubjectDetailResponse
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.stubs.control.ControlService.Refused

fun ControlService.leadRoutes() {
    fun invalid(message: String): Nothing = throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, message)
    fun row(kind: CrmSubjectKind, id: String) = work.subjects.firstOrNull { it.kind == kind && it.id == id }
        ?: throw Refused(404, ControlErrorCodeValue.SUBJECT_NOT_FOUND, "That subject is gone")
    /** Stores [detail] as the subject [kind] has it: its row, and beside it the detail the subject page reads. */
    fun save(kind: CrmSubjectKind, detail: CrmSubjectDetailWire): CrmSubjectDetailWire {
        val stored = detail.copy(organizationName = work.subjects.firstOrNull { it.kind == CrmSubjectKind.ORGANIZATION && it.id == detail.organizationId }?.title)
        val before = work.subjects.indexOfFirst { it.kind == kind && it.id == detail.id }
        val row = (work.subjects.getOrNull(before) ?: CrmSubjectWire(id = detail.id, kind = kind, title = detail.title)).copy(
            title = stored.title, status = stored.status, pipelineId = stored.pipelineId, organizationId = stored.organizationId,
            organizationName = stored.organizationName, lastActivityAt = work.stamp(),
        )
        if (before < 0) work.subjects += row else work.subjects[before] = row
        subjectPages.details["${kind.value}:${detail.id}"] = stored
        return stored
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
    // Winning a lead opens a project under it, moves the chosen tasks of the lead there and closes the lead as won.
    route("POST", "/api/crm/subjects/lead/{id}/win") { call ->
        val lead = row(CrmSubjectKind.LEAD, call.param("id")).let { subjectPages.details["lead:${it.id}"] ?: work.detail(it) }
        val win = call.read(CrmLeadWin.serializer())
        val project = save(CrmSubjectKind.PROJECT, CrmSubjectDetailWire(
            UUID.randomUUID().toString(), win.title.valueOrNull ?: lead.title, status = "Active", startDate = work.stamp().take(10),
            organizationId = lead.organizationId, contactIds = listOfNotNull(lead.contactId),
        ))
        val (moved, unmoved) = win.taskIds.orEmpty().partition { work.tasks[it]?.leadId == lead.id }
        moved.forEach { id -> work.tasks[id] = work.tasks.getValue(id).copy(leadId = null, projectId = project.id, updatedAt = work.stamp()) }
        save(CrmSubjectKind.LEAD, lead.copy(status = "Closed Won"))
        json(CrmLeadWinResponse.serializer(), CrmLeadWinResponse(project, moved, unmoved, leadClosed = true))
    }
}
