/*
 * Wraps a string naming the runtime step at which provisioning failed; the constructor accepts any
 * string, so unrecognised steps decoded from input are kept rather than rejected, and
 * serialization writes the bare string.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
public value class ManagedAgentProvisionRequestFailedStep(public val `value`: String) {
  public companion object {
    public val RUNTIME_CREATE: ManagedAgentProvisionRequestFailedStep = ManagedAgentProvisionRequestFailedStep("runtime_create")

    public val RUNTIME_CONFIGURE: ManagedAgentProvisionRequestFailedStep = ManagedAgentProvisionRequestFailedStep("runtime_configure")

    public val RUNTIME_DEPLOY: ManagedAgentProvisionRequestFailedStep = ManagedAgentProvisionRequestFailedStep("runtime_deploy")

    public val RUNTIME_VERIFY: ManagedAgentProvisionRequestFailedStep = ManagedAgentProvisionRequestFailedStep("runtime_verify")

    public val RUNTIME_ERASURE: ManagedAgentProvisionRequestFailedStep = ManagedAgentProvisionRequestFailedStep("runtime_erasure")

    /**
     * Holds the five predefined steps in declaration order; a value outside this list is still a
     * valid instance.
     */
    public val known: List<ManagedAgentProvisionRequestFailedStep> = listOf(
        RUNTIME_CREATE,
        RUNTIME_CONFIGURE,
        RUNTIME_DEPLOY,
        RUNTIME_VERIFY,
        RUNTIME_ERASURE,
      )
  }
}
