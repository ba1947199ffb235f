/*
 * Wraps a plan name string in an inline, serializable value type, so any string decodes as a plan
 * while the companion names the three expected ones.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
public value class WorkspacePlanResponsePlan(public val `value`: String) {
  public override fun toString(): String = value.toString()

  public companion object {
    public val FREE: WorkspacePlanResponsePlan = WorkspacePlanResponsePlan("free")

    public val STARTER: WorkspacePlanResponsePlan = WorkspacePlanResponsePlan("starter")

    public val PRO: WorkspacePlanResponsePlan = WorkspacePlanResponsePlan("pro")

    // A plan decoded from other text is not in this list.
    public val known: List<WorkspacePlanResponsePlan> = listOf(FREE, STARTER, PRO)
  }
}
