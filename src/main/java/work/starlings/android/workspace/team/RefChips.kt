package work.starlings.android.workspace.team

import java.net.URLEncoder

import work.starlings.contracts.ThreadMessageRef
import work.starlings.contracts.ThreadMessageRefKind

/** Pure reference-chip rules for a thread message: what a chip shows and
 * where tapping it leads. GitHub-native references resolve to their GitHub
 * URL as [Door.Web]. No Compose imports: the title and door are testable
 * values. */
object RefChips {
    /** What the chip displays. */
    sealed interface Title {
        data object Task : Title
        data object Meeting : Title
        /** Fixed noun for issue-kind refs. */
        data object Issue : Title
        /** Fixed noun for commit-kind refs. */
        data object Commit : Title
        /** Fixed noun for release-kind refs. */
        data object Release : Title
        /** Text shown as is. */
        data class Literal(val text: String) : Title
    }

    /** Where tapping the chip leads. */
    sealed interface Door {
        data class Task(val id: String) : Door
        /** A GitHub issue by owner, repo and number. */
        data class Issue(val owner: String, val repo: String, val number: Long) : Door
        /** Navigate to the Overview. */
        data object Overview : Door
        /** Open the GitHub URL. */
        data class Web(val url: String) : Door
        /** Inert chip: malformed id, no GitHub mapping. */
        data object None : Door
    }

    fun title(ref: ThreadMessageRef): Title = when (ref.kind) {
        ThreadMessageRefKind.TASK -> Title.Task
        ThreadMessageRefKind.MEETING -> Title.Meeting
        ThreadMessageRefKind.ISSUE, ThreadMessageRefKind.PULL -> ref.id
            .split(*ID_SEPARATOR)
            .lastOrNull()
            ?.let { Title.Literal("#$it") }
            ?: Title.Issue
        ThreadMessageRefKind.COMMIT -> {
            val sha = ref.id.split(*ID_SEPARATOR).lastOrNull()
            if (sha != null) Title.Literal(sha.take(COMMIT_SHA_LENGTH)) else Title.Commit
        }
        ThreadMessageRefKind.RUN -> Title.Literal("")
        ThreadMessageRefKind.RELEASE -> {
            val tag = ref.id.split(*ID_SEPARATOR).lastOrNull()
            if (tag != null) Title.Literal(tag) else Title.Release
        }
        else -> Title.Literal(
            ref.kind.value.replaceFirstChar(Char::titlecase),
        )
    }

    fun door(ref: ThreadMessageRef): Door = when (ref.kind) {
        ThreadMessageRefKind.TASK -> Door.Task(ref.id)
        ThreadMessageRefKind.DECISION, ThreadMessageRefKind.GOAL -> Door.Overview
        ThreadMessageRefKind.ISSUE -> issue(ref.id) ?: Door.None
        else -> githubUrl(ref)?.let(Door::Web) ?: Door.None
    }

    fun issue(id: String): Door.Issue? {
        val parts = id.split(*ID_SEPARATOR)
        if (parts.size != 2) return null
        val number = parts[1].toLongOrNull() ?: return null
        val repo = parts[0].split(*REPO_SEPARATOR)
        if (repo.size != 2) return null
        return Door.Issue(repo[0], repo[1], number)
    }

    fun githubUrl(ref: ThreadMessageRef): String? {
        val separator = when (ref.kind) {
            ThreadMessageRefKind.ISSUE, ThreadMessageRefKind.PULL -> '#'
            ThreadMessageRefKind.RUN -> '!'
            ThreadMessageRefKind.COMMIT, ThreadMessageRefKind.RELEASE -> '@'
            else -> return null
        }
        val at = ref.id.lastIndexOf(separator)
        if (at <= 0) return null
        val repo = ref.id.substring(0, at).split(*ID_SEPARATOR).filter(String::isNotEmpty)
        val value = ref.id.substring(at + 1)
        if (repo.size != 2 || value.isEmpty()) return null
        val base = "https://github.com/${repo[0]}/${repo[1]}"
        return when (ref.kind) {
            ThreadMessageRefKind.ISSUE -> "$base/issues/$value"
            ThreadMessageRefKind.PULL -> "$base/pull/$value"
            ThreadMessageRefKind.COMMIT -> "$base/commit/$value"
            ThreadMessageRefKind.RUN -> "$base/actions/runs/$value"
            ThreadMessageRefKind.RELEASE -> "$base/releases/tag/${URLEncoder.encode(value, "UTF-8").replace("+", "%20")}"
            else -> null
        }
    }

    private val ID_SEPARATOR = charArrayOf()

    private val REPO_SEPARATOR = charArrayOf()

    private const val COMMIT_SHA_LENGTH = 7
}
