/*
 * Wraps a stage name string in an inline value class, so a stage serializes as that plain string
 * and two stages are equal when their strings match; the companion names seven stages and lists
 * them in `known`.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Named stage of managed-agent activation progress.
 */
@JvmInline
@Serializable
public value class ManagedAgentReadinessStage(public val value: String) {
  /**
   * Returns the bare name, so READY prints as ready instead of the default
   * ManagedAgentReadinessStage(value=ready) form.
   */
  public override fun toString(): String = value

  public companion object {
    /**
     * The constructor accepts any string, so names outside `known` are possible;
     * ManagedAgentReadinessStage("ready") equals READY.
     */
    public val RESERVED: ManagedAgentReadinessStage = ManagedAgentReadinessStage("reserved")
    public val RUNTIME: ManagedAgentReadinessStage = ManagedAgentReadinessStage("runtime")
    public val VERIFYING: ManagedAgentReadinessStage = ManagedAgentReadinessStage("verifying")
    public val AWAITING_ADMIN: ManagedAgentReadinessStage = ManagedAgentReadinessStage("awaiting_admin")
    public val READY: ManagedAgentReadinessStage = ManagedAgentReadinessStage("ready")
    public val FAILED: ManagedAgentReadinessStage = ManagedAgentReadinessStage("failed")
    public val REMOVED: ManagedAgentReadinessStage = ManagedAgentReadinessStage("removed")

    /** The supported managed-agent activation stages. */
    public val known: List<ManagedAgentReadinessStage> =
      listOf(
        RESERVED,
        RUNTIME,
        VERIFYING,
        AWAITING_ADMIN,
        READY,
        FAILED,
        REMOVED,
      )
  }
}
