package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Identity providers a workspace descriptor can name.
 *
 * [GOOGLE] is the only member of [known]; its wire form is `"google"`.
 *
 * `value class` with `String` base so the wire form is the raw string with
 * no @SerialName mapping needed; unknown values round-trip through
 * kotlinx.serialization without loss.
 */
@JvmInline
@Serializable
value class WorkspaceDescriptorIdentityProvider(
    val value: String,
) {
    /**
     * Returns the bare wire string, so interpolation and logs show `google` rather than the
     * generated `WorkspaceDescriptorIdentityProvider(value=google)`.
     */
    override fun toString(): String = value

    /**
     * Equality compares the underlying string, so membership checks against [known] are
     * case-sensitive: `"Google"` is not allow-listed.
     */
    companion object {
        /**
         * Google — the only allow-listed provider.
         */
        val GOOGLE: WorkspaceDescriptorIdentityProvider = WorkspaceDescriptorIdentityProvider("google")

        /**
         * On-device allow-list of providers.
         */
        val known: List<WorkspaceDescriptorIdentityProvider> =
            listOf(GOOGLE)
    }
}
