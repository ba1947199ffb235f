package work.starlings.android.workspace.settings

import work.starlings.contracts.NativeClient
import work.starlings.contracts.OwnerDeviceSummary
import work.starlings.contracts.OwnerDeviceSummaryPlatform

/**
 * Pure shaping of an owner device row: the icon choice and the last-used figure, kept pure so it
 * is testable without a render.
 */
object DeviceRows {
    enum class Kind {
        ANDROID,
        IPHONE,
        MAC,
    }

    fun kind(device: OwnerDeviceSummary): Kind =
        when {
            device.platform == OwnerDeviceSummaryPlatform.ANDROID || device.client == NativeClient.ANDROID -> Kind.ANDROID
            device.client == NativeClient.IOS -> Kind.IPHONE
            else -> Kind.MAC
        }

    /** The owner-given name, or null so the caller can show a fallback word. */
    fun label(device: OwnerDeviceSummary): String? = device.label?.takeIf { it.isNotEmpty() }

    /** When the device last renewed its credential, clamped so it never lies in the future. */
    fun renewedMs(device: OwnerDeviceSummary, nowMs: Long): Long = minOf(device.renewedAt, nowMs)
}
