/*
 * Builds `Route` descriptions for the docs service's comment (annotation) and document-management
 * endpoints. Every route reads its reply as a raw `JsonElement` through `Answer.Json` rather than
 * a typed serializer. Bodies are encoded with the shared `DocsJson.json` instance, except for
 * `update`, which calls `input.encode()`. Two routes choose their failure message from their
 * arguments.
 */
package work.starlings.android.api

import work.starlings.android.workspace.docs.DocsAnnotationStatus
import work.starlings.android.workspace.docs.DocsCreateAnnotation
import work.starlings.android.workspace.docs.DocsCreateDocument
import work.starlings.android.workspace.docs.DocsJson
import work.starlings.android.workspace.docs.DocsMoveDocument
import work.starlings.android.workspace.docs.DocsSetSubjects
import work.starlings.android.workspace.docs.DocsSubject
import work.starlings.android.workspace.docs.DocsUpdateDocument

import kotlinx.serialization.json.JsonElement

/**
 * Docs routes beyond listing and snapshot writes.
 */
object DocsExtraRoutes {

    /**
     * Prepended to every path in this object. `service + "docs"` in `create` appends a single
     * string, which gives three segments.
     */
    private val service = listOf("docs-service", "api")

    /**
     * Uses the same path as `createAnnotation`, read with GET.
     */
    fun annotations(documentId: String): Route<JsonElement> = Route(
        method = "GET",
        segments = service + listOf("docs", documentId, "annotations"),
        answer = Answer.Json,
        failure = "Couldn’t load comments",
    )

    /**
     * `parentId` is passed unchanged into `DocsCreateAnnotation`, so whether it is null decides
     * the value sent in that field.
     */
    fun createAnnotation(documentId: String, body: String, parentId: String?): Route<JsonElement> = Route(
        method = "POST",
        segments = service + listOf("docs", documentId, "annotations"),
        body = DocsJson.json.encodeToString(
            DocsCreateAnnotation.serializer(),
            DocsCreateAnnotation(body, parentId),
        ),
        answer = Answer.Json,
        failure = "Couldn’t post that comment",
    )

    /**
     * Addressed by annotation id, not document id. Only the exact string "resolved" selects the
     * resolve message; any other status, such as "open", gets the reopen message. This is the only
     * route here that sets `ledger`, and it uses `COMMENT_RESOLVE` for both directions.
     */
    fun setAnnotationStatus(annotationId: String, status: String): Route<JsonElement> = Route(
        method = "PATCH",
        segments = service + listOf("annotations", annotationId),
        body = DocsJson.json.encodeToString(
            DocsAnnotationStatus.serializer(),
            DocsAnnotationStatus(status),
        ),
        answer = Answer.Json,
        failure = if (status == "resolved") "Couldn’t resolve that comment" else "Couldn’t reopen that comment",
        ledger = listOf(SnapshotWrite.COMMENT_RESOLVE),
    )

    fun create(input: DocsCreateDocument): Route<JsonElement> = Route(
        method = "POST",
        segments = service + "docs",
        body = DocsJson.json.encodeToString(DocsCreateDocument.serializer(), input),
        answer = Answer.Json,
        failure = "Couldn’t create that document",
    )

    /**
     * The failure message follows `input.status`: "archived" yields the archive wording, and
     * anything else, including null, yields the save wording.
     */
    fun update(id: String, input: DocsUpdateDocument): Route<JsonElement> = Route(
        method = "PATCH",
        segments = service + listOf("docs", id),
        body = input.encode(),
        answer = Answer.Json,
        failure = if (input.status == "archived") "Couldn’t archive that document" else "Couldn’t save that document",
    )

    /**
     * The target folder is sent in the body, not the path.
     */
    fun move(id: String, folderPath: String): Route<JsonElement> = Route(
        method = "POST",
        segments = service + listOf("docs", id, "move"),
        body = DocsJson.json.encodeToString(DocsMoveDocument.serializer(), DocsMoveDocument(folderPath)),
        answer = Answer.Json,
        failure = "Couldn’t move that document",
    )

    /**
     * Sends the full subject list in one PUT body. This function is `internal`, unlike the other
     * routes in this object.
     */
    internal fun setSubjects(id: String, subjects: List<DocsSubject>): Route<JsonElement> = Route(
        method = "PUT",
        segments = service + listOf("docs", id, "subjects"),
        body = DocsJson.json.encodeToString(DocsSetSubjects.serializer(), DocsSetSubjects(subjects)),
        answer = Answer.Json,
        failure = "Couldn’t file that document",
    )
}
