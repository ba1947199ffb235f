package work.starlings.android.workspace

import work.starlings.contracts.FavoriteRow
import work.starlings.contracts.FavoriteTarget
import work.starlings.contracts.FavoriteTargetKind
import work.starlings.contracts.PeerKindValue
import work.starlings.contracts.PeerWire

/**
 * Favorite-target factories and match helpers.
 *
 * A pinned row is matched back to the entity it targets by comparing
 * `(row.kind, row.targetRef)` to the expected `FavoriteTarget(kind, ref)` with
 * deterministic normalization:
 *
 * - UUID-addressed kinds (crm/cms/docs targets and Meet threads) are
 *   case-insensitive; issue refs are lowercase `owner/repo#number`;
 *   person/agent refs are case-sensitive and compared exactly.
 * - `AGENT` peers pin as `meet.agent`, all other peers as `meet.person`.
 */
object FavoriteTargets {
    /** Target kinds whose `targetRef` is an entity UUID — case-insensitive. */
    private val uuidKinds = setOf(
        "crm.lead", "crm.project", "crm.partner", "cms.event", "crm.task",
        "docs.document", "docs.folder", "meet.thread",
    )

    /** CRM subject → pinnable [FavoriteTarget], or null when not pinnable. */
    fun crmSubject(kind: String, id: String): FavoriteTarget? {
        // "organization" pins as a CRM partner; any other unlisted kind returns null.
        val targetKind = when (kind) {
            "organization" -> FavoriteTargetKind.CRM_PARTNER
            "lead" -> FavoriteTargetKind.CRM_LEAD
            "project" -> FavoriteTargetKind.CRM_PROJECT
            "event" -> FavoriteTargetKind.CMS_EVENT
            else -> return null
        }
        return FavoriteTarget(kind = targetKind, targetRef = id)
    }

    /** A Meet peer row → its pinnable [FavoriteTarget], via the server ref. */
    fun peer(peer: PeerWire): FavoriteTarget? {
        // A peer without a server-provided favoriteRef cannot be pinned.
        val ref = peer.favoriteRef ?: return null
        // Only AGENT pins as an agent; every other peer kind falls back to a person pin.
        val kind = if (peer.kind == PeerKindValue.AGENT) FavoriteTargetKind.MEET_AGENT
        else FavoriteTargetKind.MEET_PERSON
        return FavoriteTarget(kind = kind, targetRef = ref)
    }

    /** The direct pinnable [FavoriteTarget] for a Meet thread. */
    fun thread(threadId: String): FavoriteTarget = FavoriteTarget(FavoriteTargetKind.MEET_THREAD, threadId)

    /** The pinnable [FavoriteTarget] for a CRM task by id. */
    fun task(taskId: String): FavoriteTarget = FavoriteTarget(FavoriteTargetKind.CRM_TASK, taskId)

    /** The pinnable [FavoriteTarget] for a GitHub issue identity (lowercased). */
    fun issue(owner: String, repo: String, number: Long): FavoriteTarget {
        // Only owner and repo are lowercased: ("Octo", "Repo", 42) gives "octo/repo#42".
        val ref = "${owner.lowercase()}/${repo.lowercase()}#$number"
        return FavoriteTarget(FavoriteTargetKind.GITHUB_ISSUE, ref)
    }

    /** The pinnable [FavoriteTarget] for a Docs document. */
    fun document(documentId: String): FavoriteTarget =
        FavoriteTarget(FavoriteTargetKind.DOCS_DOCUMENT, documentId)

    /** The pinnable [FavoriteTarget] for a Docs folder. */
    fun folder(folderId: String): FavoriteTarget =
        FavoriteTarget(FavoriteTargetKind.DOCS_FOLDER, folderId)

    /** True when [row] is the pin for [target] (deterministic match). */
    fun matches(row: FavoriteRow, target: FavoriteTarget): Boolean {
        // The kind string must match exactly before any ref comparison, so equal refs under
        // different kinds never match.
        if (row.kind != target.kind.value) return false
        return if (row.kind in uuidKinds) {
            // UUID refs ignore case, so a row ref "ABC-1" matches a target ref "abc-1".
            row.targetRef.equals(target.targetRef, ignoreCase = true)
        } else {
            // All other kinds, including issue refs, compare exactly with no normalization here.
            row.targetRef == target.targetRef
        }
    }

    /** True when [target] is in [rows]. */
    fun contains(rows: List<FavoriteRow>, target: FavoriteTarget): Boolean =
        rows.any { matches(it, target) }
}
