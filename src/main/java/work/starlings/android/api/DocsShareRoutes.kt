/*
 * Builds docs-service sharing calls as Route values and sends nothing itself. Each function
 * appends fixed segments and ids to the shared prefix. Write bodies are encoded with
 * DocsJson.json, and every JSON answer comes back undecoded as JsonElement.
 */
package work.starlings.android.api

import kotlinx.serialization.json.JsonElement
import work.starlings.android.workspace.docs.DocsCreateGrant
import work.starlings.android.workspace.docs.DocsCreateSignatureRequest
import work.starlings.android.workspace.docs.DocsJson
import work.starlings.android.workspace.docs.DocsSetVisibility

/**
 * docs-service's sharing routes: a document's grants, its visibility and its signature requests.
 * They live under the same `docs-service/api` namespace [DocsRoutes] uses.
 */
object DocsShareRoutes {
    /**
     * This copies the prefix in DocsRoutes, so both must change together for these routes to stay
     * in one namespace.
     */
    private val service = listOf("docs-service", "api")

    /**
     * This shares its path with createGrant, and only the method tells the two apart.
     */
    fun grants(documentId: String): Route<JsonElement> = Route(
        method = "GET",
        segments = service + listOf("docs", documentId, "grants"),
        answer = Answer.Json,
        failure = "Couldn’t load links",
    )

    fun createGrant(documentId: String, input: DocsCreateGrant): Route<JsonElement> = Route(
        method = "POST",
        segments = service + listOf("docs", documentId, "grants"),
        body = DocsJson.json.encodeToString(DocsCreateGrant.serializer(), input),
        answer = Answer.Json,
        failure = "Couldn’t create that link",
    )

    /**
     * A grant is addressed by its own id under docs-service/api/grants, not under its document,
     * and no response body is read.
     */
    fun revokeGrant(grantId: String): Route<Unit> = Route(
        method = "DELETE",
        segments = service + listOf("grants", grantId),
        answer = Answer.None,
        failure = "Couldn’t revoke that link",
    )

    /**
     * The visibility string is sent unchecked, as a PATCH to the document's own path. For example,
     * ("d1", v) becomes PATCH docs-service/api/docs/d1.
     */
    fun setVisibility(documentId: String, visibility: String): Route<JsonElement> = Route(
        method = "PATCH",
        segments = service + listOf("docs", documentId),
        body = DocsJson.json.encodeToString(DocsSetVisibility.serializer(), DocsSetVisibility(visibility)),
        answer = Answer.Json,
        failure = "Couldn’t change sharing",
    )

    /**
     * The request goes to docs-service/api/docs/{documentId}/signature-requests, and the JSON
     * reply is returned undecoded.
     */
    fun createSignatureRequest(documentId: String, input: DocsCreateSignatureRequest): Route<JsonElement> = Route(
        method = "POST",
        segments = service + listOf("docs", documentId, "signature-requests"),
        body = DocsJson.json.encodeToString(DocsCreateSignatureRequest.serializer(), input),
        answer = Answer.Json,
        failure = "Couldn’t send that for signature",
    )
}
