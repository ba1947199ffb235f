package work.starlings.android.workspace.team

import java.net.URI
import work.starlings.contracts.AgentActivityWire
import work.starlings.contracts.AgentManifestDoc
import work.starlings.contracts.AgentManifestKey
import work.starlings.contracts.AgentManifestTool
import work.starlings.contracts.AgentManifestWire
import work.starlings.contracts.CrmIssueLabel
import work.starlings.contracts.PeerWire

/**
 * Display rules for an agent's cached manifest:
 *
 * - Home, readme and repo links are kept only when they are `http`/`https`
 *   URLs with a host.
 * - "Asks first" applies only to tools that explicitly require approval.
 * - `builtAt` and the last reply time are capped at "now", never beyond it.
 * - Key chips carry only whether the key is set.
 */
object AgentManifests {
    /** The agent behind the open agent card. */
    public fun cardAgent(peerEmail: String?, agents: List<PeerWire>): PeerWire? {
        // Without an email no card is open.
        if (peerEmail == null) return null
        // Only an agent with a cached manifest has anything to show.
        return agents.firstOrNull { it.email == peerEmail && it.manifest != null }
    }

    /** Valid web links in the fixed order of home, readme, repo — anything
     * else is dropped. */
    public fun links(manifest: AgentManifestWire): List<Link> = listOfNotNull(
        webUrl(manifest.homeUrl)?.let { Link(Title.HOME, it) },
        webUrl(manifest.readmeUrl)?.let { Link(Title.README, it) },
        webUrl(manifest.repoUrl)?.let { Link(Title.REPO, it) },
    )

    /** The trimmed URL when it parses as an `http`/`https` URI with a host,
     * else null. */
    public fun webUrl(raw: String?): String? {
        // Blank or whitespace-only input yields null before any parsing; the trimmed string is
        // what gets returned.
        val url = raw?.trim().takeUnless { it.isNullOrEmpty() } ?: return null
        return try {
            val scheme = URI(url).scheme?.lowercase()
            if (scheme != "http" && scheme != "https") {
                null
            } else {
                // An absolute web URL always has a host; a scheme with nothing
                // behind it is not a link even if URI's grammar accepts it.
                url.takeIf { !URI(url).host.isNullOrEmpty() }
            }
        } catch (_: Throwable) {
            null
        }
    }

    /** True only when the tool explicitly requires approval. */
    public fun asksFirst(tool: AgentManifestTool): Boolean = tool.requiresApproval == true

    /** Required documents first, both groups in their own order. */
    public fun docs(manifest: AgentManifestWire): List<AgentManifestDoc> {
        val docs = manifest.docs.orEmpty()
        // Filtering keeps the relative order inside each group. A null `required` counts as
        // optional.
        return docs.filter { it.required == true } + docs.filter { it.required != true }
    }

    /** The title when there is one, else the name. */
    public fun docTitle(doc: AgentManifestDoc): String = doc.title ?: doc.name

    /** The "N missing" kicker's count. */
    public fun missingKeys(manifest: AgentManifestWire): Int =
        manifest.keys.orEmpty().count { !it.set }

    /** The key status chip — present or missing, nothing else (`d6f249` when
     * set, `d73a4a` when missing). */
    public fun keyChip(key: AgentManifestKey): CrmIssueLabel =
        CrmIssueLabel(key.name, if (key.set) "d6f249" else "d73a4a")

    /** The manifest's `builtAt` capped at [nowMs], or null when there is none. */
    public fun builtAt(manifest: AgentManifestWire, nowMs: Long): Long? =
        manifest.builtAt?.let { minOf(it, nowMs) }

    /** Trimmed, null for absent or blank. */
    public fun text(value: String?): String? = value?.trim().takeUnless { it.isNullOrEmpty() }

    /** The activity strip as rows, omitting the counts of a quiet agent. */
    public fun activityLines(activity: AgentActivityWire, nowMs: Long): List<ActivityLine> =
        buildList {
            // The jobs row is always present. A negative 30-day count is clamped to 0, but the
            // total is passed through unchanged.
            add(ActivityLine.Jobs(activity.jobsTotal, maxOf(activity.jobs30d, 0L)))
            if (activity.resets30d > 0) add(ActivityLine.Resets(activity.resets30d))
            // Capped at now, so a clock running ahead never shows a reply in the future.
            activity.lastRepliedAt?.let { add(ActivityLine.LastReply(minOf(it, nowMs))) }
            // The value is converted from milliseconds to seconds. For example, 150000 ms is 150
            // s, which formats as "3 min" because Math.round(2.5) is 3.
            activity.typicalReplyMs?.let { add(ActivityLine.UsuallyReplies(duration(it / 1000.0))) }
        }

    /** Seconds, minutes or hours, depending on the magnitude. */
    public fun duration(seconds: Double): String = when {
        // The units switch at 90 s and at 90 min. For example, 89 s gives "89 s", 90 s gives "2
        // min", and 5400 s gives "2 h". Negative input stays in seconds.
        seconds < 90 -> "${Math.round(seconds)} s"
        seconds < 90 * 60 -> "${Math.round(seconds / 60)} min"
        else -> "${Math.round(seconds / 3600)} h"
    }

    public enum class Title { HOME, README, REPO }

    public data class Link(val title: Title, val url: String)

    /** One row of the activity strip, before the screen styles it. */
    public sealed interface ActivityLine {
        public data class Jobs(val total: Long, val recent: Long) : ActivityLine
        public data class Resets(val count: Long) : ActivityLine
        public data class LastReply(val atMs: Long) : ActivityLine
        public data class UsuallyReplies(val duration: String) : ActivityLine
    }
}
