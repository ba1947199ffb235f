package work.starlings.android.api

import kotlinx.serialization.json.JsonElement
import work.starlings.contracts.DocsAnnotationUpdate
import work.starlings.contracts.DocsAnnotationUpdateStatus
import work.starlings.contracts.DocsCreateDocumentRequest

/**
 * The Docs surface of docs-service. All routes are read-only except [saveLink] and
 * [resolveComment].
 *
 * The read routes sit under `docs-service/api/…`; `api` here is the literal second segment.
 */
object DocsRoutes {
    /**
     * Only the read routes use this prefix. saveLink and resolveComment build their paths from
     * `docs` onward without it.
     */
    private val service = listOf("docs-service", "api")

    /**
     * Two segments are appended, giving docs-service/api/docs/summary. tree and categories append
     * one segment each.
     */
    val summary: Route<JsonElement> =
        Route("GET", service + listOf("docs", "summary"), answer = Answer.Json, failure = "Couldn’t load Docs")
    /**
     * The path is docs-service/api/tree. Like the other properties here, it takes no query and is
     * built once, not per call.
     */
    val tree: Route<JsonElement> =
        Route("GET", service + "tree", answer = Answer.Json, failure = "Couldn’t load your folders")
    /**
     * The path is docs-service/api/categories. The failure text is what callers show when this
     * load fails.
     */
    val categories: Route<JsonElement> =
        Route("GET", service + "categories", answer = Answer.Json, failure = "Couldn’t load categories")

    /** Metadata search. The query is trimmed before it is sent. */
    fun search(text: String, limit: Int = 30): Route<JsonElement> = Route(
        method = "GET",
        segments = service + "search",
        query = listOf("q" to text.trim(), "limit" to limit.toString()),
        answer = Answer.Json,
        failure = "Couldn’t search Docs",
    )

    /** The document list. [filter] pairs are sent as query parameters, followed by the paging ones. */
    fun documents(filter: List<Pair<String, String>> = emptyList(), limit: Int = 30, offset: Int? = null): Route<JsonElement> =
        Route(
            method = "GET",
            segments = service + "docs",
            query = filter + ("limit" to "$limit") + listOfNotNull(offset?.let { "offset" to "$it" }),
            answer = Answer.Json,
            failure = "Couldn’t load documents",
        )

    /** A single document's detail response. */
    fun document(id: String): Route<JsonElement> =
        Route("GET", service + listOf("docs", id), answer = Answer.Json, failure = "Couldn’t open that document")

    /**
     * Paste a URL and docs-service fetches and files it. `pageHtml`, when present, is sent along
     * with the request.
     */
    fun saveLink(create: DocsCreateDocumentRequest): Route<JsonElement> = Route(
        method = "POST",
        segments = listOf("docs", "documents"),
        body = json(DocsCreateDocumentRequest.serializer(), create),
        answer = Answer.Json,
        // 30 s with no pasted page, 90 s when the page HTML is part of the body.
        timeoutSeconds = if (create.pageHtml == null) 30.0 else 90.0,
        failure = "Couldn’t save that link",
    )

    /** Mark a comment thread as resolved. */
    fun resolveComment(threadId: String): Route<Unit> = Route(
        method = "PATCH",
        segments = listOf("docs", "annotations", threadId),
        body = json(DocsAnnotationUpdate.serializer(), DocsAnnotationUpdate(status = DocsAnnotationUpdateStatus.RESOLVED)),
        answer = Answer.None,
        failure = "Couldn’t resolve that comment",
        invalidates = listOf(SnapshotWrite.COMMENT_RESOLVE),
    )
}
