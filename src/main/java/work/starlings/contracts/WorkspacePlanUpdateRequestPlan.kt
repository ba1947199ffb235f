/*
 * Inline wrapper around a plan string that serializes as the bare string, so decoding accepts any
 * string, not just the three predefined companion values.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class WorkspacePlanUpdateRequestPlan(val value: String) {
    override fun toString(): String = value

    companion object {
        val FREE: WorkspacePlanUpdateRequestPlan = WorkspacePlanUpdateRequestPlan("free")
        val STARTER: WorkspacePlanUpdateRequestPlan = WorkspacePlanUpdateRequestPlan("starter")
        val PRO: WorkspacePlanUpdateRequestPlan = WorkspacePlanUpdateRequestPlan("pro")

        /**
         * Lists only FREE, STARTER and PRO; a decoded plan may fall outside this list.
         */
        val known: List<WorkspacePlanUpdateRequestPlan> = listOf(FREE, STARTER, PRO)
    }
}
