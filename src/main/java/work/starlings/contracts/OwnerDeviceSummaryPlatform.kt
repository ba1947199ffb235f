/*
 * Wraps a device platform name as an inline value that serializes as its bare string, so unlisted
 * names still decode.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class OwnerDeviceSummaryPlatform(val value: String) {
    companion object {
        val MACOS = OwnerDeviceSummaryPlatform("macos")
        val IOS = OwnerDeviceSummaryPlatform("ios")
        val WATCHOS = OwnerDeviceSummaryPlatform("watchos")
        val ANDROID = OwnerDeviceSummaryPlatform("android")

        val known: List<OwnerDeviceSummaryPlatform> = listOf(MACOS, IOS, WATCHOS, ANDROID)
    }

    /**
     * Returns the raw name, matching the serialized form.
     */
    override fun toString(): String = value
}
