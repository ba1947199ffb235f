/*
 * Stand-in control service, the subject overview's routes: goals created and settled, a subject's
 * decisions (TeamRoutes records them), a lead's form submission, its offers and licenses (kept by
 * SubjectPageRoutes, as are its detail and responsible person; its contacts come from ContactsRoutes).
 * In memory, answering in the contracts' wire format.
 * Submissions are placed in [OverviewDesk] by whoever runs the stand-in; subjects and goals live on
 * the Work desk.
 */
package work.starlings.stubs.control

import java.util.UUID
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.CrmDecisionsResponse
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmGoalCreate
import work.starlings.contracts.CrmGoalResponse
import work.starlings.contracts.CrmGoalUpdate
import work.starlings.contracts.CrmSubjectCommercialResponse
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.FormSubmission
import work.starlings.contracts.GoalStatus
import work.starlings.contracts.Patch
import work.starlings.contracts.SubjectSubmissionResponse
import work.starlings.stubs.control.ControlService.Refused

class OverviewDesk {
    /** Form submissions by lead id. */
    val submissions = mutableMapOf<String, FormSubmission>()
}

fun ControlService.overviewRoutes(): OverviewDesk {
    val desk = OverviewDesk()
    fun invalid(message: String): Nothing = throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, message)
    fun <T> Patch<T>.or(before: T?): T? = if (this is Patch.Omit) before else valueOrNull

    route("POST", "/api/crm/goals") { call ->
        val create = call.read(CrmGoalCreate.serializer())
        if (create.title.isBlank()) invalid("A goal needs a title")
        val owner = create.owner.valueOrNull
        val goal = CrmGoal(
            UUID.randomUUID().toString(), create.title.trim(), create.status ?: GoalStatus.OPEN, create.targetDate.valueOrNull,
            owner, work.team().firstOrNull { it.id == owner }?.name, work.stamp(),
        )
        work.goals += create.projectId to goal
        json(CrmGoalResponse.serializer(), CrmGoalResponse(goal), 201)
    }
    route("PATCH", "/api/crm/goals/{id}") { call ->
        val update = call.read(CrmGoalUpdate.serializer())
        val index = work.goals.indexOfFirst { it.second.id == call.param("id") }
        if (index < 0) throw Refused(404, null, "That goal is gone")
        val (project, goal) = work.goals[index]
        val next = goal.copy(
            title = update.title?.trim()?.ifEmpty { null } ?: goal.title, status = update.status ?: goal.status,
            targetDate = update.targetDate.or(goal.targetDate), owner = update.owner.or(goal.owner), updatedAt = work.stamp(),
        )
        work.goals[index] = project to next
        json(CrmGoalResponse.serializer(), CrmGoalResponse(next))
    }
    route("GET", "/api/crm/decisions") { call ->
        val kind = call.query("subject_kind")
        val id = call.query("subject_id")
        val shown = team.decisions.filter { it.subjectKind.value == kind && it.subjectId == id }.sortedByDescending { it.decidedAt }
        json(CrmDecisionsResponse.serializer(), CrmDecisionsResponse(shown.take(call.query("limit")?.toIntOrNull() ?: shown.size)))
    }
    route("GET", "/api/crm/subjects/lead/{id}/submission") { call ->
        json(SubjectSubmissionResponse.serializer(), SubjectSubmissionResponse(desk.submissions[call.param("id")]))
    }
    route("GET", "/api/crm/subjects/{kind}/{id}/commercial") { call ->
        val id = call.param("id")
        val lead = call.param("kind") == CrmSubjectKind.LEAD.value
        json(
            CrmSubjectCommercialResponse.serializer(),
            CrmSubjectCommercialResponse(
                subjectPages.offers.values.map { it.row() }.filter { (if (lead) it.leadId else it.organizationId) == id },
                subjectPages.licenses.filter { (if (lead) it.leadId else it.organizationId) == id },
            ),
        )
    }
    return desk
}
