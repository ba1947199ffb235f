package work.starlings.android.workspace.docs

import java.net.URI
import java.text.Normalizer
import java.util.Locale
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

/**
 * Filing: moving a document is one path assignment, setting a category is one
 * category assignment, and filing adds or removes a subject.
 */
object DocsFiling {
    /** The rail's work folder. */
    const val RAIL_FOLDER = "/work"

    /**
     * A folder-safe slug: lowercase, diacritics folded, runs of anything else
     * collapsed to one hyphen. Czech must file cleanly — "Školní nástěnky"
     * folds to "skolni-nastenky". Never empty: a title with no foldable
     * letters files under "untitled".
     */
    fun slug(title: String): String {
        val decomposed = Normalizer.normalize(title, Normalizer.Form.NFKD)
        val folded = buildString {
            decomposed.codePoints().forEach { codePoint ->
                // Combining marks (the detached accents) are dropped.
                if (codePoint in 0x0300..0x036F) return@forEach
                appendCodePoint(codePoint)
            }
        }.lowercase(Locale.ROOT)
        val slug = buildString {
            var pendingHyphen = false
            folded.codePoints().forEach { codePoint ->
                // An apostrophe, straight or curly, folds to nothing so "it's" files as
                // "its", not "it-s": contractions read as one word.
                if (codePoint == '\''.code || codePoint == '\u2019'.code) return@forEach
                val isLetterOrDigit = codePoint in '0'.code.. '9'.code ||
                    codePoint in 'a'.code.. 'z'.code
                if (isLetterOrDigit) {
                    if (pendingHyphen && isNotEmpty()) append('-')
                    pendingHyphen = false
                    appendCodePoint(codePoint)
                } else {
                    pendingHyphen = true
                }
            }
        }.take(60).trimEnd('-')
        return slug.ifEmpty { "untitled" }
    }

    /** The canonical folder for a work subject: `/work/<kind>/<slug>`. */
    fun folderPath(kind: String, title: String): String = "$RAIL_FOLDER/$kind/${slug(title)}"

    /** A document's folder: the parent path, "/" when it sits at the root. */
    fun folderOf(path: String): String = "/" + path.split('/').filter { it.isNotEmpty() }.dropLast(1).joinToString("/")

    /** Whether `subject` already has an edge on this document. */
    fun isAbout(document: DocsDocumentSummary, subject: DocsSubject): Boolean =
        document.subjects.any { it.kind == subject.kind && it.subjectId == subject.subjectId }

    /**
     * A CRM subject as a filing target, or null for any other kind: projects
     * and leads carry their kind straight across, organizations file as
     * `organization`.
     */
    fun docsSubject(subject: CrmSubjectWire): DocsSubject? = when (subject.kind) {
        CrmSubjectKind.PROJECT, CrmSubjectKind.LEAD -> DocsSubject(kind = subject.kind.value, subjectId = subject.id)
        CrmSubjectKind.ORGANIZATION -> DocsSubject(kind = "organization", subjectId = subject.id)
        else -> null
    }

    /** The picker's choices from live lists; a subject without a filing kind drops out. */
    fun choices(
        tree: List<DocsFolder>,
        categories: List<DocsSummary.CategoryCount>,
        projects: List<CrmSubjectWire>,
        leads: List<CrmSubjectWire>,
        partners: List<CrmSubjectWire>,
    ): DocsFilingChoices = DocsFilingChoices(
        folders = DocsRules.moveTargets(tree),
        categories = categories,
        projects = projects.mapNotNull { s -> docsSubject(s)?.let { DocsFilingChoices.Subject(it, s.title) } },
        leads = leads.mapNotNull { s -> docsSubject(s)?.let { DocsFilingChoices.Subject(it, s.title) } },
        partners = partners.mapNotNull { s -> docsSubject(s)?.let { DocsFilingChoices.Subject(it, s.title) } },
    )

    /**
     * One picker choice applied to one document — null when the document
     * already sits there (no write). A document that isn't editable files
     * nothing.
     */
    fun write(document: DocsDocumentSummary, act: DocsFilingAct): DocsFilingWrite? {
        if (!document.editable) return null
        return when (act) {
            is DocsFilingAct.Folder ->
                if (folderOf(document.path) != act.path) DocsFilingWrite.Move(act.path) else null
            is DocsFilingAct.Category ->
                if (document.category != act.category) DocsFilingWrite.SetCategory(act.category) else null
            is DocsFilingAct.AddSubject ->
                if (!isAbout(document, act.subject)) DocsFilingWrite.SetSubjects(document.subjects + act.subject) else null
            is DocsFilingAct.RemoveSubject ->
                if (isAbout(document, act.subject)) {
                    DocsFilingWrite.SetSubjects(
                        document.subjects.filterNot { it.kind == act.subject.kind && it.subjectId == act.subject.subjectId },
                    )
                } else {
                    null
                }
        }
    }

    /**
     * The banner message for an act that wrote `changed` documents, naming the
     * place it filed into or took off.
     */
    fun filedMessage(act: DocsFilingAct, changed: Int, choices: DocsFilingChoices): DocsFiledMessage {
        val place = when (act) {
            is DocsFilingAct.Folder -> choices.folders.firstOrNull { it.path == act.path }?.title ?: act.path
            is DocsFilingAct.Category -> act.category?.let { category ->
                choices.categories.firstOrNull { it.category == category }?.label ?: DocsRules.fallbackLabel(category)
            } ?: ""
            is DocsFilingAct.AddSubject -> subjectTitle(act.subject, choices)
            is DocsFilingAct.RemoveSubject -> subjectTitle(act.subject, choices)
        }
        return when {
            act is DocsFilingAct.RemoveSubject -> DocsFiledMessage.TakenOff(place, changed)
            act is DocsFilingAct.Category && act.category == null -> DocsFiledMessage.CategoryCleared(changed)
            else -> DocsFiledMessage.FiledIn(place, changed)
        }
    }

    private fun subjectTitle(subject: DocsSubject, choices: DocsFilingChoices): String =
        (choices.projects + choices.leads + choices.partners)
            .firstOrNull { it.subject.subjectId == subject.subjectId }?.title
            ?: subject.kind.replaceFirstChar { it.uppercaseChar() }

    /** The folder `+New` creates in: the selected folder, or the subject's own folder. */
    fun createFolder(selection: DocsSelection): String = when (selection) {
        is DocsSelection.Folder -> selection.path
        is DocsSelection.Subject -> folderPath(selection.kind, selection.title)
        else -> RAIL_FOLDER
    }

    /** The relation a created document starts with: only a subject selection files it. */
    fun createSubjects(selection: DocsSelection): List<DocsSubject> =
        if (selection is DocsSelection.Subject) listOf(DocsSubject(kind = selection.kind, subjectId = selection.id)) else emptyList()

    /** A subject selection's own folder; null for selections that carry no subject. */
    fun linkFolder(selection: DocsSelection): String? =
        if (selection is DocsSelection.Subject) folderPath(selection.kind, selection.title) else null

    /** `+ New` is not offered in search results, the Links view, or a library category. */
    fun canCreate(selection: DocsSelection): Boolean = when (selection) {
        is DocsSelection.Search, DocsSelection.Links -> false
        is DocsSelection.Category -> selection.half == DocsRailHalf.WORK
        else -> true
    }

    /**
     * `Save link` is offered where something can be filed INTO — never a
     * library category.
     */
    fun canSaveLink(selection: DocsSelection): Boolean =
        selection !is DocsSelection.Category || selection.half != DocsRailHalf.LIBRARY

    /**
     * Accepts one pasted `https` link, or null when it is not one: trimmed,
     * non-empty after trimming, at most 2048 characters, `https` with a host,
     * and no whitespace anywhere inside.
     */
    fun httpsLink(pasted: String): String? {
        val url = pasted.trim()
        if (url.isEmpty() || url.length > 2048) return null
        if (url.any { it.isWhitespace() }) return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase(Locale.ROOT) != "https") return null
        if (uri.host.isNullOrEmpty()) return null
        return url
    }

    /** Direct subfolders of `parent` (null = the rail root). */
    fun children(folders: List<DocsFolder>, parent: String?): List<DocsFolder> {
        val ids = folders.map { it.id }.toSet()
        // Orphaned folders surface at the root so they stay reachable.
        return folders
            .filter { folder ->
                val folderParent = folder.parentId
                if (parent == null) folderParent == null || folderParent !in ids else folderParent == parent
            }
            .sortedBy { it.path }
    }
}
