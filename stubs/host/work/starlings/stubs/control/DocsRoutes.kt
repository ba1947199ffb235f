/*
 * Stand-in control service: docs-service as the control service proxies it
 * (`/api/docs-service/api/...`, and `/api/docs/documents` for saving a link). Documents, folders,
 * categories, comments, images, access grants, visibility and signature requests live in memory
 * and answer in docs-service's wire format (the app's Docs types). Folders come into being when a
 * document is filed in them; the category taxonomy is the workspace's setting [docsCategories].
 * A saved link is fetched for its title, description and preview image, read as link previews are
 * ([CallRooms.previewReader]); a page that can't be fetched is still saved, marked failed. Signature requests are recorded with their parties; no
 * mail is sent.
 */
package work.starlings.stubs.control

import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import okhttp3.Request
import okio.Buffer
import work.starlings.android.workspace.docs.DocsAnnotation
import work.starlings.android.workspace.docs.DocsAnnotationStatus
import work.starlings.android.workspace.docs.DocsBacklink
import work.starlings.android.workspace.docs.DocsCategoryList
import work.starlings.android.workspace.docs.DocsCreateAnnotation
import work.starlings.android.workspace.docs.DocsCreateDocument
import work.starlings.android.workspace.docs.DocsCreateGrant
import work.starlings.android.workspace.docs.DocsCreateSignatureRequest
import work.starlings.android.workspace.docs.DocsDocumentDetail
import work.starlings.android.workspace.docs.DocsDocumentLink
import work.starlings.android.workspace.docs.DocsDocumentList
import work.starlings.android.workspace.docs.DocsFiling
import work.starlings.android.workspace.docs.DocsFolder
import work.starlings.android.workspace.docs.DocsFolderTree
import work.starlings.android.workspace.docs.DocsGrant
import work.starlings.android.workspace.docs.DocsGrantList
import work.starlings.android.workspace.docs.DocsImage
import work.starlings.android.workspace.docs.DocsLinkSave
import work.starlings.android.workspace.docs.DocsMoveDocument
import work.starlings.android.workspace.docs.DocsSavedLink
import work.starlings.android.workspace.docs.DocsSearchHit
import work.starlings.android.workspace.docs.DocsSetSubjects
import work.starlings.android.workspace.docs.DocsSignatureParty
import work.starlings.android.workspace.docs.DocsSignatureRequest
import work.starlings.android.workspace.docs.DocsSubject
import work.starlings.android.workspace.docs.DocsSummary
import work.starlings.android.workspace.docs.summary
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.DocsCreateDocumentRequest
import work.starlings.stubs.control.ControlService.Call
import work.starlings.stubs.control.ControlService.Refused

/** The documents and everything hung on them. */
class DocsStore {
    class Doc(
        val id: String,
        var path: String,
        var title: String,
        var body: String,
        var category: String?,
        var subjects: List<DocsSubject>,
        val createdAt: String,
        var updatedAt: String,
        var updatedBy: String,
        val sourceKind: String? = null,
        val sourceUrl: String? = null,
        val link: DocsLinkSave? = null,
        val linkImage: ByteArray? = null,
    ) {
        var visibility = "internal"
        var status = "active"
        var version = 1
        val images = mutableListOf<Pair<DocsImage, ByteArray>>()
        val annotations = mutableListOf<DocsAnnotation>()
        val grants = mutableListOf<DocsGrant>()
        val signatures = mutableListOf<DocsSignatureRequest>()
        /** The body's hash: a write naming another one was made against a body changed since. */
        val hash: String get() = ControlService.sha256(body).joinToString("") { "%02x".format(it) }
    }

    val docs = LinkedHashMap<String, Doc>()
    val folders = LinkedHashMap<String, DocsFolder>()
}

private val NOT_FOUND = ControlErrorCodeValue("not_found")

/** The workspace's document categories, in the order pickers list them: id to label. */
val docsCategories = listOf("note" to "Note", "meeting" to "Meeting", "proposal" to "Proposal")

fun ControlService.docsRoutes(): DocsStore {
    val store = DocsStore()
    val service = "/api/docs-service/api"
    fun now() = Instant.ofEpochSecond(nowSeconds()).toString()
    fun id() = UUID.randomUUID().toString()
    fun doc(call: Call, name: String = "id") = store.docs[call.param(name)]
        ?: throw Refused(404, NOT_FOUND, "That document is gone")

    fun folderOf(path: String) = path.substringBeforeLast('/', "").ifEmpty { "/" }
    fun ensureFolder(path: String): DocsFolder? {
        if (path == "/" || path.isEmpty()) return null
        store.folders[path]?.let { return it }
        val parent = ensureFolder(folderOf(path))
        val slug = path.substringAfterLast('/')
        val title = slug.replace('-', ' ').replaceFirstChar { it.uppercaseChar() }
        return DocsFolder(id(), path, slug, title, parent?.id, path.count { it == '/' } - 1).also { store.folders[path] = it }
    }
    fun placed(folder: String, slug: String, except: String? = null): String {
        ensureFolder(folder)
        val base = folder.trimEnd('/') + "/" + slug
        var path = base
        var n = 2
        while (store.docs.values.any { it.path == path && it.id != except }) path = "$base-${n++}"
        return path
    }
    // [[target]] names another document by title or path.
    fun links(doc: DocsStore.Doc): List<DocsDocumentLink> =
        Regex("""\[\[([^\]|]+)""").findAll(doc.body).map { it.groupValues[1].trim() }.distinct().map { target ->
            val to = store.docs.values.firstOrNull { it.id != doc.id && (it.path == target || it.title.equals(target, ignoreCase = true)) }
            DocsDocumentLink(target, to?.id, to?.path)
        }.toList()
    fun detail(doc: DocsStore.Doc) = DocsDocumentDetail(
        id = doc.id, path = doc.path, slug = doc.path.substringAfterLast('/'), title = doc.title, kind = "markdown",
        visibility = doc.visibility, status = doc.status, sourceSystem = "native", sourceKind = doc.sourceKind,
        sourceUrl = doc.sourceUrl, editable = true, version = doc.version, byteSize = doc.body.toByteArray().size,
        contentHash = doc.hash, tags = emptyList(), category = doc.category, subjects = doc.subjects,
        createdAt = doc.createdAt, updatedAt = doc.updatedAt, updatedBy = doc.updatedBy, bodyMd = doc.body,
        links = links(doc),
        backlinks = store.docs.values.filter { other -> links(other).any { it.toId == doc.id } }.map { DocsBacklink(it.id, it.path, it.title) },
        openAnnotations = doc.annotations.count { it.parentId == null && it.status == "open" },
        link = doc.link,
        images = doc.images.map { it.first },
    )
    fun detailAnswer(doc: DocsStore.Doc) = json(DocsDocumentDetail.serializer(), detail(doc))
    fun active() = store.docs.values.filter { it.status == "active" }
    fun unfiled(doc: DocsStore.Doc) = doc.category == null && doc.subjects.isEmpty()
    fun created(call: Call, title: String, folder: String, body: String, category: String?, subjects: List<DocsSubject>,
                sourceKind: String? = null, sourceUrl: String? = null, link: DocsLinkSave? = null, linkImage: ByteArray? = null): DocsStore.Doc {
        val at = now()
        val doc = DocsStore.Doc(id(), placed(folder, DocsFiling.slug(title)), title, body, category, subjects, at, at,
            call.signedIn.email, sourceKind, sourceUrl, link, linkImage)
        store.docs[doc.id] = doc
        return doc
    }

    route("GET", "$service/docs/summary") {
        val native = active()
        json(DocsSummary.serializer(), DocsSummary(
            categories = docsCategories.map { (id, label) -> DocsSummary.CategoryCount(id, label, native.count { it.category == id }) },
            folders = store.folders.values.map { folder -> DocsSummary.FolderCount(folder.path, folder.title, native.count { folderOf(it.path) == folder.path }) },
            links = native.count { it.sourceKind == "link" },
            unfiled = native.count(::unfiled),
            total = native.size,
        ))
    }
    route("GET", "$service/tree") {
        json(DocsFolderTree.serializer(), DocsFolderTree(store.folders.values.sortedBy { it.path }))
    }
    route("GET", "$service/categories") {
        json(DocsCategoryList.serializer(), DocsCategoryList(docsCategories.mapIndexed { index, (id, label) ->
            DocsCategoryList.DocsCategoryInfo(id, label, index, active().count { it.category == id })
        }))
    }
    route("GET", "$service/search") { call ->
        val q = call.query("q").orEmpty().trim().lowercase()
        val limit = call.query("limit")?.toIntOrNull() ?: 30
        val hits = active().filter { q.isNotEmpty() && (q in it.title.lowercase() || q in it.body.lowercase()) }
            .sortedByDescending { it.updatedAt }.take(limit).map { doc ->
                val at = doc.body.lowercase().indexOf(q)
                val snippet = if (at < 0) doc.title else doc.body.substring(maxOf(0, at - 40), minOf(doc.body.length, at + q.length + 40))
                DocsSearchHit(doc.id, doc.path, doc.title, "markdown", "native", doc.sourceKind, doc.updatedAt, snippet)
            }
        json(ListSerializer(DocsSearchHit.serializer()), hits)
    }
    route("GET", "$service/docs") { call ->
        val sources = call.query("source")?.split(',')
        val matching = active().filter { doc ->
            (call.query("prefix")?.let { doc.path.startsWith(it.trimEnd('/') + "/") } ?: true) &&
                (call.query("subject")?.let { ref -> doc.subjects.any { it.ref == ref } } ?: true) &&
                (sources?.contains("native") ?: true) &&
                (call.query("source_kind")?.let { doc.sourceKind == it } ?: true) &&
                (call.query("category")?.let { doc.category == it } ?: true) &&
                (call.query("unfiled") != "1" || unfiled(doc))
        }.sortedByDescending { it.updatedAt }
        val offset = call.query("offset")?.toIntOrNull() ?: 0
        val limit = call.query("limit")?.toIntOrNull() ?: 30
        json(DocsDocumentList.serializer(), DocsDocumentList(matching.drop(offset).take(limit).map { detail(it).summary() }, matching.size))
    }
    route("GET", "$service/docs/{id}") { call -> detailAnswer(doc(call)) }
    route("POST", "$service/docs") { call ->
        val input = call.read(DocsCreateDocument.serializer())
        if (input.title.isBlank()) throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "A document needs a title")
        detailAnswer(created(call, input.title.trim(), input.folderPath ?: DocsFiling.RAIL_FOLDER, input.bodyMd, input.category, input.subjects))
    }
    route("PATCH", "$service/docs/{id}") { call ->
        val doc = doc(call)
        val change = call.read(JsonObject.serializer())
        fun text(key: String) = change[key]?.jsonPrimitive?.contentOrNull
        text("if_content_hash")?.let { expected ->
            if (expected != doc.hash) throw Refused(409, ControlErrorCodeValue("hash_mismatch"), "This document changed since you opened it")
        }
        val before = listOf(doc.title, doc.body, doc.category)
        text("title")?.let { doc.title = it }
        text("body_md")?.let { doc.body = it }
        if ("category" in change) doc.category = change["category"].takeIf { it != JsonNull }?.jsonPrimitive?.contentOrNull
        text("status")?.let { doc.status = it }
        text("visibility")?.let { doc.visibility = it }
        if (listOf(doc.title, doc.body, doc.category) != before) doc.version += 1
        doc.updatedAt = now()
        doc.updatedBy = call.signedIn.email
        detailAnswer(doc)
    }
    route("POST", "$service/docs/{id}/move") { call ->
        val doc = doc(call)
        doc.path = placed(call.read(DocsMoveDocument.serializer()).folderPath, doc.path.substringAfterLast('/'), doc.id)
        doc.updatedAt = now()
        detailAnswer(doc)
    }
    route("PUT", "$service/docs/{id}/subjects") { call ->
        val doc = doc(call)
        doc.subjects = call.read(DocsSetSubjects.serializer()).subjects.distinctBy { it.ref }
        doc.updatedAt = now()
        detailAnswer(doc)
    }

    // Comments: a reply joins its parent's thread; a thread's status is its root's.
    route("GET", "$service/docs/{id}/annotations") { call ->
        json(ListSerializer(DocsAnnotation.serializer()), doc(call).annotations)
    }
    route("POST", "$service/docs/{id}/annotations") { call ->
        val doc = doc(call)
        val input = call.read(DocsCreateAnnotation.serializer())
        val parent = input.parentId?.let { id -> doc.annotations.firstOrNull { it.id == id } ?: throw Refused(404, NOT_FOUND, "That comment is gone") }
        val id = id()
        val at = now()
        val annotation = DocsAnnotation(id, doc.id, doc.version, parent?.threadId ?: id, parent?.id, call.signedIn.email,
            call.signedIn.name, "human", input.bodyMd, status = "open", createdAt = at, updatedAt = at)
        doc.annotations += annotation
        json(DocsAnnotation.serializer(), annotation)
    }
    route("PATCH", "$service/annotations/{id}") { call ->
        val status = call.read(DocsAnnotationStatus.serializer()).status
        val doc = store.docs.values.firstOrNull { d -> d.annotations.any { it.id == call.param("id") } }
            ?: throw Refused(404, NOT_FOUND, "That comment is gone")
        val index = doc.annotations.indexOfFirst { it.id == call.param("id") }
        val resolved = status == "resolved"
        val updated = doc.annotations[index].copy(status = status, resolvedBy = call.signedIn.email.takeIf { resolved },
            resolvedAt = now().takeIf { resolved }, updatedAt = now())
        doc.annotations[index] = updated
        json(DocsAnnotation.serializer(), updated)
    }

    // Sharing: a grant's link opens the document for its role; revoking keeps the row.
    route("GET", "$service/docs/{id}/grants") { call -> json(DocsGrantList.serializer(), DocsGrantList(doc(call).grants)) }
    route("POST", "$service/docs/{id}/grants") { call ->
        val doc = doc(call)
        val input = call.read(DocsCreateGrant.serializer())
        val grantId = id()
        val grant = DocsGrant(grantId, "$origin/s/$grantId", input.role, input.email)
        doc.grants.add(0, grant)
        json(DocsGrant.serializer(), grant)
    }
    route("DELETE", "$service/grants/{id}") { call ->
        val doc = store.docs.values.firstOrNull { d -> d.grants.any { it.id == call.param("id") } }
            ?: throw Refused(404, NOT_FOUND, "That link is gone")
        val index = doc.grants.indexOfFirst { it.id == call.param("id") }
        doc.grants[index] = doc.grants[index].copy(revokedAt = now())
        empty()
    }
    route("POST", "$service/docs/{id}/signature-requests") { call ->
        val doc = doc(call)
        val input = call.read(DocsCreateSignatureRequest.serializer())
        if (input.parties.isEmpty()) throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "Name at least one signer")
        val request = DocsSignatureRequest(id(), "sent", input.parties.mapIndexed { index, party ->
            DocsSignatureParty(id(), party.email, party.name, "signer", index + 1, "pending")
        }, Instant.ofEpochSecond(nowSeconds()).plus(Duration.ofDays((input.expiresInDays ?: 14).toLong())).toString())
        doc.signatures += request
        json(DocsSignatureRequest.serializer(), request)
    }

    // Images: raw bytes in, raw bytes out.
    fun bytes(data: ByteArray, type: String) =
        MockResponse.Builder().code(200).setHeader("content-type", type).body(Buffer().write(data)).build()
    route("POST", "$service/docs/{id}/images") { call ->
        val doc = doc(call)
        val type = call.headers["content-type"] ?: "application/octet-stream"
        val image = DocsImage(id(), type, call.bytes.size, call.query("caption"), call.signedIn.email, now())
        doc.images += image to call.bytes
        json(DocsImage.serializer(), image)
    }
    route("GET", "$service/docs/{id}/images/{image}") { call ->
        val (image, data) = doc(call).images.firstOrNull { it.first.id == call.param("image") }
            ?: throw Refused(404, NOT_FOUND, "That picture is gone")
        bytes(data, image.contentType)
    }
    route("DELETE", "$service/docs/{id}/images/{image}") { call ->
        if (!doc(call).images.removeIf { it.first.id == call.param("image") }) throw Refused(404, NOT_FOUND, "That picture is gone")
        empty()
    }
    route("GET", "$service/docs/{id}/link-image") { call ->
        bytes(doc(call).linkImage ?: throw Refused(404, NOT_FOUND, "That page has no picture"), "application/octet-stream")
    }

    // Saving a link fetches the page once for its title, description and picture.
    route("POST", "/api/docs/documents") { call ->
        val input = call.read(DocsCreateDocumentRequest.serializer())
        val url = input.url ?: throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "A link needs its address")
        val page = runCatching { input.pageHtml ?: fetch(url).decodeToString() }
        val html = page.getOrNull().orEmpty()
        fun meta(name: String) = Regex("""<meta[^>]+(?:property|name)=["']$name["'][^>]+content=["']([^"']*)""", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)
        val title = meta("og:title") ?: Regex("<title[^>]*>([^<]*)", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim()
        val picture = meta("og:image")?.let { runCatching { fetch(URI(url).resolve(it).toString()) }.getOrNull() }
        val link = DocsLinkSave(url, url, meta("og:site_name"), meta("og:description"), picture != null,
            fetchStatus = if (page.isSuccess) "fetched" else "failed",
            fetchError = page.exceptionOrNull()?.let { it.message ?: it::class.simpleName }, fetchedAt = now())
        val doc = created(call, input.title ?: title?.takeIf { it.isNotEmpty() } ?: url, input.folderPath ?: "/links", input.bodyMd ?: link.description.orEmpty(),
            input.category, input.subjects.orEmpty().map { DocsSubject(it.system ?: "core", it.kind.value, it.subjectId) },
            "link", url, link, picture)
        json(DocsSavedLink.serializer(), DocsSavedLink(detail(doc)))
    }
    return store
}

private fun ControlService.fetch(url: String): ByteArray = calls.previewReader.newCall(Request.Builder().url(url).build()).execute().use { response ->
    if (!response.isSuccessful) error("The page answered ${response.code}")
    response.body.bytes()
}
