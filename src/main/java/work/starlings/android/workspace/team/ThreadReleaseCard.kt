package work.starlings.android.workspace.team

import work.starlings.android.keep.KeepReleaseRequest
import work.starlings.contracts.ThreadReleaseRequest
import work.starlings.contracts.ThreadReleaseState
import work.starlings.contracts.ThreadReleaseStatus

/** The secret-release card on an agent thread. It derives the card's status from the release state and translates the
 *  request into a `KeepReleaseRequest`. */
internal object ThreadReleaseCard {
    /** Reason-specific status of a release. */
    sealed interface Status {
        data class ApprovedUntil(val approver: String, val untilMs: Long) : Status
        data class UsedUntil(val approver: String, val untilMs: Long) : Status
        data class Used(val approver: String) : Status
        data class Expired(val approver: String) : Status
        data class Ended(val by: String) : Status
    }

    fun status(state: ThreadReleaseState?, nowMs: Long): Status? {
        if (state == null)
            return null
        // The name wins over the email.
        val by = state.approverName ?: state.approverEmail
        // A release expiring exactly at nowMs already counts as expired.
        val live = state.expiresAt > nowMs
        return when {
            // Checked first, so an ended release shows as ended even before it expires; with no
            // ender email it falls back to the approver.
            state.status == ThreadReleaseStatus.ENDED -> Status.Ended(state.endedByEmail ?: by)
            state.status == ThreadReleaseStatus.USED && live -> Status.UsedUntil(by, state.expiresAt)
            state.status == ThreadReleaseStatus.USED -> Status.Used(by)
            // Reached only for statuses other than ENDED and USED whose expiry has passed.
            !live -> Status.Expired(by)
            // Any other status that has not yet expired.
            else -> Status.ApprovedUntil(by, state.expiresAt)
        }
    }

    /** Whether the release is approved or used and has not yet expired. */
    fun isLive(state: ThreadReleaseState?, nowMs: Long): Boolean =
        state != null && (state.status == ThreadReleaseStatus.APPROVED || state.status == ThreadReleaseStatus.USED) &&
            state.expiresAt > nowMs

    /** Decompose a request's seconds into (hours, minutes). */
    fun askedFor(request: ThreadReleaseRequest): Pair<Long, Long>? {
        // Null seconds give null. For 5430 s: 1 h with 1830 s left, so (1, 30); leftover seconds
        // under a minute are dropped.
        var s = request.expiresInSeconds ?: return null
        val h: Long
        if (s >= 3600) {
            h = s / 3600
            s %= 3600
        } else {
            h = 0L
        }
        val m = s / 60
        return h to m
    }

    /** Map the agent's release request to a `KeepReleaseRequest`. */
    fun keepRequest(request: ThreadReleaseRequest, agentEmail: String): KeepReleaseRequest = KeepReleaseRequest(
        requestId = request.requestId,
        vault = request.vault,
        item = request.item,
        agent = agentEmail,
        task = request.task,
        reason = request.reason,
        sessionPublicKey = request.sessionPublicKey,
    )
}
