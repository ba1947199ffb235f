package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * The kind of a CRM work item, serialized as its plain string value.
 */
@JvmInline
@Serializable
public value class CrmWorkItemKind(public val value: String) {
    /**
     * Returns the bare string, so logs show "task" rather than "CrmWorkItemKind(value=task)".
     */
    override fun toString(): String = value

    public companion object {
        /**
         * Other strings still deserialize; these constants name only the kinds this client
         * recognizes.
         */
        public val TASK: CrmWorkItemKind = CrmWorkItemKind("task")

        public val MILESTONE: CrmWorkItemKind = CrmWorkItemKind("milestone")

        /** All CRM work-item kinds known to this client version. */
        public val known: List<CrmWorkItemKind> = listOf(
            TASK,
            MILESTONE,
        )
    }
}
