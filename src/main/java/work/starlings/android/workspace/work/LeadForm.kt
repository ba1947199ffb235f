/*
 * Adapts the shared SubjectForm to the Lead kind: problem validates a Lead through it and rewraps
 * the result in this object's Problem types, and create builds a Lead draft and returns it as
 * CrmLeadCreate. Each Spec gives a field id, a required flag and a length cap.
 */
package work.starlings.android.workspace.work

import java.time.LocalDate

import work.starlings.contracts.CrmLeadCreate
import work.starlings.contracts.CrmSubjectKind

/** Creates Lead CRM subjects behind the shared subject form boundary. */
object LeadForm {
    /**
     * Mirrors the two SubjectForm problem cases one for one; field holds the id of the failing
     * field.
     */
    sealed interface Problem {
        val field: String

        data class Required(
            override val field: String,
        ) : Problem

        data class TooLong(
            override val field: String,
            val max: Int,
        ) : Problem
    }

    /**
     * A null maxLength sets no length cap.
     */
    data class Spec(
        val id: String,
        val required: Boolean,
        val maxLength: Int?,
    )

    val title = Spec("title", required = true, maxLength = 100)
    val organization = Spec("organization", required = true, maxLength = null)
    val contact = Spec("contact", required = false, maxLength = null)
    val startDate = Spec("startDate", required = true, maxLength = 30)
    val notes = Spec("notes", required = false, maxLength = 10_000)

    /**
     * Returns null when SubjectForm finds no problem.
     */
    fun problem(
        title: String,
        organizationId: String?,
        notes: String,
    ): Problem? = when (val problem = SubjectForm.problem(CrmSubjectKind.LEAD, title, organizationId, notes)) {
        is SubjectForm.Problem.Required -> Problem.Required(problem.field)
        is SubjectForm.Problem.TooLong -> Problem.TooLong(problem.field, problem.max)
        null -> null
    }

    /**
     * contactId becomes a list of zero or one id; the cast throws ClassCastException if
     * SubjectForm returns another type.
     */
    fun create(
        title: String,
        status: String,
        startDate: LocalDate,
        notes: String,
        organizationId: String?,
        contactId: String?,
        characteristics: Map<String, Boolean>,
    ): CrmLeadCreate =
        SubjectForm.create(
            SubjectForm.Draft(
                kind = CrmSubjectKind.LEAD,
                title = title,
                status = status,
                startDate = startDate,
                notes = notes,
                organizationId = organizationId,
                contactIds = listOfNotNull(contactId),
                characteristics = characteristics,
            ),
        ) as CrmLeadCreate
}
