package work.starlings.android.workspace.docs

import java.util.concurrent.CancellationException
import work.starlings.android.api.DocsExtraRoutes
import work.starlings.android.api.DocsImageRoutes
import work.starlings.android.api.DocsRoutes
import work.starlings.android.api.DocsShareRoutes
import work.starlings.android.api.SnapshotCache
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.WorkRoutes
import work.starlings.android.workspace.team.TeamMedia
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.DocsCreateDocumentRequest
import work.starlings.contracts.DocsCreateDocumentRequestSubjectsItem
import work.starlings.contracts.DocsCreateDocumentRequestSubjectsItemKind

/**
 * The Docs reads and writes over the wire: fetch, decode, hand the result
 * back.
 *
 * Writes never update the in-memory tree by hand. They return what the server
 * now holds, and the cached docs snapshots are invalidated so the next read
 * comes from the server.
 */
class DocsData(
    private val client: StarlingsClient,
    private val snapshots: SnapshotCache? = null,
    /** Docs bytes arrive here, or they do not arrive. */
    private val media: TeamMedia? = null,
    private val owner: () -> String? = { null },
) {
    /** The image behind a saved link, capped at 10 MiB; null without media. */
    suspend fun linkImage(documentId: String): ByteArray? =
        media?.bytes(DocsImageRoutes.linkImage(documentId), 10_485_760L)

    /** The pixels behind one attached photo, capped at 10 MiB. */
    suspend fun imageData(documentId: String, imageId: String): ByteArray? =
        media?.bytes(DocsImageRoutes.image(documentId, imageId), 10_485_760L)

    /** Upload a photo that is already cleaned and compressed. */
    suspend fun uploadImage(documentId: String, prepared: DocsImagePrep.Prepared) {
        // Without media the upload is skipped, and so is the invalidation.
        val media = media ?: return
        media.upload(DocsImageRoutes.upload(documentId), prepared.data, prepared.contentType)
        invalidate()
    }

    suspend fun deleteImage(documentId: String, imageId: String) {
        client.call(DocsImageRoutes.delete(documentId, imageId))
        invalidate()
    }

    suspend fun summary(): DocsSummary =
        kept("docs/summary", client.call(DocsRoutes.summary), DocsJson::summary)

    suspend fun tree(): List<DocsFolder> =
        DocsJson.tree(client.call(DocsRoutes.tree))

    suspend fun categories(): List<DocsCategoryList.DocsCategoryInfo> =
        kept("docs/categories", client.call(DocsRoutes.categories), DocsJson::categories)

    /**
     * Every doc, across the server's pages, up to [cap].
     */
    suspend fun allDocuments(
        read: DocsListRead,
        cap: Int = 5000,
    ): List<DocsDocumentSummary> {
        val out = mutableListOf<DocsDocumentSummary>()
        var total = Int.MAX_VALUE
        // total starts at Int.MAX_VALUE so the first page is always fetched. After that the loop
        // runs until it reaches the smaller of the server's total and cap. For example, with a
        // total of 230 and a limit of 100, it reads offsets 0, 100 and 200, then stops at 230.
        // Whole pages are appended, so the result can pass cap by less than one page.
        while (out.size < minOf(total, cap)) {
            val page = DocsJson.documentList(
                client.call(DocsRoutes.documents(read.filter, read.limit, offset = out.size)),
            )
            total = page.total
            // An empty page ends the loop even when the reported total is higher, so a total that
            // never arrives cannot make it spin.
            if (page.documents.isEmpty()) break
            out += page.documents
        }
        // The snapshot records the server's total, not how many documents were collected.
        save(read.snapshotKey, DocsJson.json.encodeToString(DocsDocumentList.serializer(), DocsDocumentList(out, total)))
        return out
    }

    /** The last-known document list for the same filter (null on a cold cache). */
    fun cachedDocuments(read: DocsListRead): List<DocsDocumentSummary>? = cached(read.snapshotKey) { DocsJson.documentList(it) }?.documents

    /** The last-known summary, and the category taxonomy, for a cold paint. */
    fun cachedSummary(): DocsSummary? = cached("docs/summary") { DocsJson.summary(it) }
    fun cachedCategories(): List<DocsCategoryList.DocsCategoryInfo>? = cached("docs/categories") { DocsJson.categories(it) }

    suspend fun search(text: String, limit: Int = 100): List<DocsSearchHit> {
        // Blank text makes no request.
        if (text.isBlank()) return emptyList()
        return DocsJson.searchHits(client.call(DocsRoutes.search(text, limit)))
    }

    suspend fun document(id: String): DocsDocumentDetail =
        DocsJson.document(client.call(DocsRoutes.document(id)))

    suspend fun annotations(documentId: String): List<DocsAnnotation> =
        DocsJson.annotations(client.call(DocsExtraRoutes.annotations(documentId)))

    suspend fun post(documentId: String, body: String, parentId: String?): DocsAnnotation =
        DocsJson.annotation(
            client.call(DocsExtraRoutes.createAnnotation(documentId, body, parentId)),
        )

    suspend fun setStatus(annotationId: String, status: String): DocsAnnotation =
        DocsJson.annotation(client.call(DocsExtraRoutes.setAnnotationStatus(annotationId, status)))

    suspend fun create(input: DocsCreateDocument): DocsDocumentDetail =
        wrote(DocsJson.document(client.call(DocsExtraRoutes.create(input))))

    suspend fun update(id: String, input: DocsUpdateDocument): DocsDocumentDetail =
        wrote(DocsJson.document(client.call(DocsExtraRoutes.update(id, input))))

    // MARK: - Sharing

    suspend fun grants(documentId: String): List<DocsGrant> =
        DocsShare.grants(client.call(DocsShareRoutes.grants(documentId)))

    suspend fun createGrant(documentId: String, input: DocsCreateGrant): DocsGrant =
        DocsShare.grantOf(client.call(DocsShareRoutes.createGrant(documentId, input)))

    suspend fun revokeGrant(grantId: String) {
        client.call(DocsShareRoutes.revokeGrant(grantId))
    }

    suspend fun setVisibility(documentId: String, visibility: String): DocsDocumentDetail =
        wrote(
            DocsJson.document(client.call(DocsShareRoutes.setVisibility(documentId, visibility))),
        )

    suspend fun requestSignatures(
        documentId: String,
        input: DocsCreateSignatureRequest,
    ): DocsSignatureRequest = DocsShare.signatureOf(
        client.call(DocsShareRoutes.createSignatureRequest(documentId, input)),
    )

    /** [requestSignatures] for the sheet's typed fields, with a failure handed back as the result. */
    suspend fun request(
        documentId: String,
        signers: String,
        subject: String,
        note: String,
    ): Result<DocsSignatureRequest> = try {
        Result.success(requestSignatures(documentId, DocsShare.signatureRequest(signers, subject, note)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    // MARK: - Filing one into place

    /** Set a document's status to archived. */
    suspend fun archive(id: String): DocsDocumentDetail =
        update(id, DocsUpdateDocument(status = "archived"))

    /**
     * Apply a filing act to each document: one write (move, category or
     * subjects) per document that needs one; documents needing none are
     * skipped.
     *
     * Returns how many writes were made.
     */
    suspend fun file(
        documents: List<DocsDocumentSummary>,
        act: DocsFilingAct,
    ): Int {
        var changed = 0
        for (document in documents) {
            // A null write means the document already matches the act, so it is skipped and not
            // counted.
            val write = DocsFiling.write(document, act) ?: continue
            when (write) {
                is DocsFilingWrite.Move ->
                    client.call(DocsExtraRoutes.move(document.id, write.folderPath))
                is DocsFilingWrite.SetCategory ->
                    client.call(
                        DocsExtraRoutes.update(
                            document.id,
                            DocsUpdateDocument(
                                category = DocsUpdateDocument.CategoryChange.to(write.category),
                            ),
                        ),
                    )
                is DocsFilingWrite.SetSubjects ->
                    client.call(DocsExtraRoutes.setSubjects(document.id, write.subjects))
            }
            changed += 1
        }
        // Snapshots are dropped once for the whole batch, and only when something changed. If a
        // call throws partway through, earlier writes are already made and this line is not
        // reached.
        if (changed > 0) invalidate()
        return changed
    }

    // MARK: - What the CRM links a document to

    /** Save a document from a link, filed in a folder and against subjects. */
    suspend fun saveLink(
        url: String,
        folderPath: String?,
        subjects: List<DocsSubject>,
        message: String?,
    ): DocsDocumentDetail = wrote(
        DocsJson.savedLink(
            client.call(
                DocsRoutes.saveLink(
                    DocsCreateDocumentRequest(
                        url = url,
                        folderPath = folderPath,
                        subjects = subjects.takeIf { it.isNotEmpty() }?.map {
                            // An empty subject list is sent as null rather than as an empty array.
                            DocsCreateDocumentRequestSubjectsItem(
                                it.system,
                                DocsCreateDocumentRequestSubjectsItemKind(it.kind),
                                it.subjectId,
                            )
                        },
                        message = message,
                    ),
                ),
            ),
        ),
    )

    // An empty query with no cursor lists every subject of the kind. cachedSubjects reads the
    // snapshot for these same arguments, so the two must stay in step.
    suspend fun subjects(kind: CrmSubjectKind): List<CrmSubjectWire> =
        client.call(WorkRoutes.subjects(kind, "", null)).subjects

    suspend fun searchSubjects(kind: CrmSubjectKind, query: String): List<CrmSubjectWire> =
        client.call(WorkRoutes.subjects(kind, query, null)).subjects

    /** Re-associate a document with its subjects. */
    suspend fun setSubjects(
        documentId: String,
        subjects: List<DocsSubject>,
    ): DocsDocumentDetail =
        wrote(DocsJson.document(client.call(DocsExtraRoutes.setSubjects(documentId, subjects))))

    /** The last subject list the client holds for a kind. */
    fun cachedSubjects(kind: CrmSubjectKind): List<CrmSubjectWire>? =
        client.snapshot(WorkRoutes.subjects(kind, "", null))?.value?.subjects

    // MARK: - Snapshots

    private fun <T> kept(
        key: String,
        element: kotlinx.serialization.json.JsonElement,
        decode: (kotlinx.serialization.json.JsonElement) -> T,
    ): T {
        // Decoding comes before saving, so a body that fails to decode throws here and never
        // reaches the cache.
        val value = decode(element)
        save(key, element.toString())
        return value
    }

    private fun save(key: String, body: String) {
        // Snapshots are kept per owner; with no owner nothing is saved.
        val me = owner() ?: return
        snapshots?.save(me, key, body, null)
    }

    private fun <T> cached(key: String, decode: (kotlinx.serialization.json.JsonElement) -> T): T? {
        val me = owner() ?: return null
        val row = snapshots?.load(me, key) ?: return null
        // A snapshot that no longer parses or decodes reads as a cold cache (null) rather than an
        // error.
        return runCatching { decode(DocsJson.json.parseToJsonElement(row.body)) }.getOrNull()
    }

    /** Drops the cached docs snapshots after a write and passes the value through. */
    private fun <T> wrote(value: T): T {
        // The argument is evaluated first, so this only runs after the server call and decode
        // succeeded; a failed write leaves the snapshots as they were.
        invalidate()
        return value
    }

    private fun invalidate() {
        // With no owner, or no snapshot cache, nothing is dropped. Otherwise every "docs" snapshot
        // for this owner goes at once: the summary, the categories and each list filter.
        val me = owner() ?: return
        snapshots?.invalidate(me, listOf("docs"))
    }

    companion object {
        /**
         * Falls back to the throwable's message, then to an empty string.
         */
        fun describe(error: Throwable): String = (error as? StarlingsApiError)?.sentence ?: (error.message ?: "")

        /** A 409 service error whose server code is hash_mismatch. */
        fun isHashMismatch(error: Throwable): Boolean = (error as? StarlingsApiError.Service)?.let { it.status == 409 && it.serverCode?.value == "hash_mismatch" } == true
    }
}
