/*
 * Searches CRM subjects for a query and returns them as one list, with helpers that build an
 * option id and map a subject's kind to a context. read starts project, lead and organization
 * lookups concurrently, then merge joins their results.
 */
package work.starlings.android.workspace.team

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

object PeerTaskSubjects {
    enum class Context {
        PROJECT,
        PARTNER,
        LEAD
    }

    /**
     * Joins the kind's value and the id with a colon, so value "x" and id "42" give "x:42".
     */
    fun optionId(subject: CrmSubjectWire): String = "${subject.kind.value}:${subject.id}"

    fun context(subject: CrmSubjectWire): Context = when (subject.kind) {
        CrmSubjectKind.PROJECT -> Context.PROJECT
        // Any kind other than project or organization, including lead, maps to LEAD.
        CrmSubjectKind.ORGANIZATION -> Context.PARTNER
        else -> Context.LEAD
    }

    /**
     * Results come in a fixed order: projects, then leads, then partners. A null partner list adds
     * nothing, and duplicates are kept.
     */
    fun merge(
        projects: List<CrmSubjectWire>,
        leads: List<CrmSubjectWire>,
        partners: List<CrmSubjectWire>?
    ): List<CrmSubjectWire> = projects + leads + partners.orEmpty()

    suspend fun read(client: StarlingsClient, query: String): List<CrmSubjectWire> = coroutineScope {
        val projects = async { client.call(WorkRoutes.subjects(CrmSubjectKind.PROJECT, query, null)).subjects }
        val leads = async { client.call(WorkRoutes.subjects(CrmSubjectKind.LEAD, query, null)).subjects }
        // A failed partner lookup yields no partners instead of failing the whole read.
        val partners = async {
            try {
                client.call(WorkRoutes.subjects(CrmSubjectKind.ORGANIZATION, query, null)).subjects
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it still stops this coroutine instead of being
                // turned into null.
                throw error
            } catch (e: Exception) {
                null
            }
        }
        // If the project or lead lookup throws, coroutineScope cancels the other lookups and read
        // fails.
        merge(projects.await(), leads.await(), partners.await())
    }
}
