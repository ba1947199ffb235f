/*
 * Wraps a core group domain string in an inline value class, so it serializes as the bare string,
 * while the companion holds the predeclared domains. Construction accepts any string, so values
 * outside the predeclared ones still decode.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Domain identifiers for grouped service mounts under one workspace descriptor.
 */
@JvmInline
@Serializable
value class WorkspaceDescriptorServicesCoreGroupsItem(val value: String) {
    /**
     * Equality compares the wrapped string, so a decoded "tasks" equals TASKS and is found in
     * known.
     */
    public companion object {
        public val SUBJECTS: WorkspaceDescriptorServicesCoreGroupsItem = WorkspaceDescriptorServicesCoreGroupsItem("subjects")

        public val TASKS: WorkspaceDescriptorServicesCoreGroupsItem = WorkspaceDescriptorServicesCoreGroupsItem("tasks")

        public val GOALS: WorkspaceDescriptorServicesCoreGroupsItem = WorkspaceDescriptorServicesCoreGroupsItem("goals")

        public val INTERACTIONS: WorkspaceDescriptorServicesCoreGroupsItem = WorkspaceDescriptorServicesCoreGroupsItem("interactions")

        public val COMMERCIAL: WorkspaceDescriptorServicesCoreGroupsItem = WorkspaceDescriptorServicesCoreGroupsItem("commercial")

        /** All predeclared service mount domains. */
        public val known: List<WorkspaceDescriptorServicesCoreGroupsItem> = listOf(
            SUBJECTS,
            TASKS,
            GOALS,
            INTERACTIONS,
            COMMERCIAL,
        )
    }
}
