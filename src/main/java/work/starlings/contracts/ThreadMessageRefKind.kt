package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * The kind of entry a [ThreadMessageRef] points at, kept as a string-backed wrapper rather than a closed enum. The recognized constants are a meeting, a task, an issue, a pull request, a commit, a run, a release, a decision, or a goal.
 */
@JvmInline
@Serializable
public value class ThreadMessageRefKind(public val value: String) {
    /**
     * Any string is accepted, so a kind outside these constants still decodes, and it serializes
     * as the bare string. Equality compares the wrapped value exactly and case-sensitively: "task"
     * equals TASK, but "Task" does not. A new constant must also be added to known, or it will be
     * missing from that list.
     */
    public companion object {
        /** A meeting. */
        public val MEETING: ThreadMessageRefKind = ThreadMessageRefKind("meeting")

        /** A task. */
        public val TASK: ThreadMessageRefKind = ThreadMessageRefKind("task")

        /** An issue. */
        public val ISSUE: ThreadMessageRefKind = ThreadMessageRefKind("issue")

        /** A pull request. */
        public val PULL: ThreadMessageRefKind = ThreadMessageRefKind("pull")

        /** A commit. */
        public val COMMIT: ThreadMessageRefKind = ThreadMessageRefKind("commit")

        /** A run. */
        public val RUN: ThreadMessageRefKind = ThreadMessageRefKind("run")

        /** A release. */
        public val RELEASE: ThreadMessageRefKind = ThreadMessageRefKind("release")

        /** A decision. */
        public val DECISION: ThreadMessageRefKind = ThreadMessageRefKind("decision")

        /** A goal. */
        public val GOAL: ThreadMessageRefKind = ThreadMessageRefKind("goal")

        /** The recognized reference kinds. */
        public val known: List<ThreadMessageRefKind> = listOf(
            MEETING,
            TASK,
            ISSUE,
            PULL,
            COMMIT,
            RUN,
            RELEASE,
            DECISION,
            GOAL,
        )
    }
}
