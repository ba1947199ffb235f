/*
 * Wraps a ref kind string inline, so it serializes as the bare string; any string constructs, and
 * only task and issue are predefined.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Reserved ref kinds. */
@JvmInline
@Serializable
public value class AgentCancelRefKind(public val value: String) {
    override fun toString(): String = value

    public companion object {
        public val TASK: AgentCancelRefKind = AgentCancelRefKind("task")
        public val ISSUE: AgentCancelRefKind = AgentCancelRefKind("issue")
        public val known: List<AgentCancelRefKind> = listOf(TASK, ISSUE)
    }
}
