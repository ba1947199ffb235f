/*
 * Wraps a plain string as a provision request action, so any wire value, including ones outside
 * the predefined constants, can be held without failing; kotlinx serialization encodes it as the
 * bare string.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
public value class ManagedAgentProvisionRequestAction(public val `value`: String) {
  public companion object {
    public val BEGIN: ManagedAgentProvisionRequestAction = ManagedAgentProvisionRequestAction("begin")

    public val STATUS: ManagedAgentProvisionRequestAction = ManagedAgentProvisionRequestAction("status")

    public val BIND: ManagedAgentProvisionRequestAction = ManagedAgentProvisionRequestAction("bind")

    public val VERIFY: ManagedAgentProvisionRequestAction = ManagedAgentProvisionRequestAction("verify")

    public val FAILED: ManagedAgentProvisionRequestAction = ManagedAgentProvisionRequestAction("failed")

    public val OFFBOARD: ManagedAgentProvisionRequestAction = ManagedAgentProvisionRequestAction("offboard")

    public val ERASED: ManagedAgentProvisionRequestAction = ManagedAgentProvisionRequestAction("erased")

    /**
     * Lists the seven predefined actions in declaration order; equality compares the wrapped
     * strings, so a decoded ManagedAgentProvisionRequestAction("bind") matches BIND in a
     * membership test.
     */
    public val known: List<ManagedAgentProvisionRequestAction> = listOf(
        BEGIN,
        STATUS,
        BIND,
        VERIFY,
        FAILED,
        OFFBOARD,
        ERASED,
      )
  }
}
