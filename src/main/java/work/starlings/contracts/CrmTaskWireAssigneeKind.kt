/*
 * Inline serializable wrapper around an assignee-kind string, with two predefined kinds.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class CrmTaskWireAssigneeKind(val value: String) {
    override fun toString(): String = value

    companion object {
        val PERSON: CrmTaskWireAssigneeKind = CrmTaskWireAssigneeKind("person")
        val AGENT: CrmTaskWireAssigneeKind = CrmTaskWireAssigneeKind("agent")
        /**
         * Lists PERSON and AGENT; the constructor still accepts any string, which this list does
         * not restrict.
         */
        val known: List<CrmTaskWireAssigneeKind> = listOf(
            PERSON,
            AGENT,
        )
    }
}
